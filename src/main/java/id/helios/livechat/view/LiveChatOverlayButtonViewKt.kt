/*
 * Publishes these top-level declarations to Java under the given class name. They provide the
 * Context-to-Activity lookup that the overlay view uses to find its host, and a JavaScript snippet
 * that reports taps outside the widget's elements to a bridge object.
 */
@file:JvmName("LiveChatOverlayButtonViewKt")

package id.helios.livechat.view

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * JavaScript that detects background (non-widget) taps.
 *
 * When a click event's target is `document.body` or `document.documentElement`
 * (i.e. the tap landed on an area NOT covered by the widget's own DOM elements),
 * it calls `AndroidBridge.onBackgroundTap()`.
 */
private val BACKGROUND_TAP_JS = """
(function() {
    document.addEventListener('click', function(e) {
        var t = e.target;
        if (t === document.body || t === document.documentElement) {
            AndroidBridge.onBackgroundTap();
        }
    }, true);
})();
""".trimIndent()

/**
 * Walk the [Context] wrapper chain to find the [Activity].
 * Returns null when no [Activity] is found.
 */
internal fun Context.unwrapActivity(): Activity? {
    var ctx = this
    // Views often get a ContextThemeWrapper around the Activity, so the loop follows baseContext
    // until it meets an Activity. For an Application context, the chain reaches a base context
    // that is not a ContextWrapper, and the loop ends with null.
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}
