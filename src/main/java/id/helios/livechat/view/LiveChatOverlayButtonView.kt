/*
 * Ties a floating chat button to the lifetime of a zero-sized View. The button controller exists
 * only while the view is both attached to a window and holding a config. init stores the config
 * and builds the controller at once if the view is already attached; otherwise onAttachedToWindow
 * builds it later, so init and attachment can happen in either order. onDetachedFromWindow and
 * detachOverlay tear the controller down, and the companion attach helpers add such a view to an
 * Activity's decor view and configure it in one call.
 */
package id.helios.livechat.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import id.helios.livechat.LiveChatConfig

/**
 * A lightweight [View] that floats the Live Chat button over any host View-based screen —
 * without requiring Jetpack Compose to be present anywhere in the host application.
 *
 * ## How it works
 * The view itself is zero-sized. Once it is attached to a window and configured, it
 * creates a [FloatingButtonController] for the hosting [Activity], which shows the
 * floating button. Detaching the view removes the button again.
 *
 * ## Usage — Activity attachment (recommended)
 * ```kotlin
 * // In your Activity.onCreate(), after setContentView(...) / setContent { ... }
 * LiveChatOverlayButtonView.attach(this, widgetId = "your-widget-id")
 * ```
 *
 * ## Usage — XML inflation
 * Add to your root layout XML (any View-based layout):
 * ```xml
 * <id.helios.livechat.view.LiveChatOverlayButtonView
 *     android:id="@+id/live_chat_overlay"
 *     android:layout_width="0dp"
 *     android:layout_height="0dp" />
 * ```
 * Then call from your Activity / Fragment:
 * ```kotlin
 * findViewById<LiveChatOverlayButtonView>(R.id.live_chat_overlay)
 *     .init(widgetId = "your-widget-id")
 * ```
 */
class LiveChatOverlayButtonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * This is set only by init. While it is null, onAttachedToWindow builds nothing and no button
     * is shown.
     */
    private var config: LiveChatConfig? = null
    /**
     * At most one controller is kept at a time; setupController detaches the previous one before
     * replacing it.
     */
    private var controller: FloatingButtonController? = null

    // ── Companion / public API ─────────────────────────────────────────────────

    companion object {
        /**
         * Dynamically attach the floating button to [activity]'s decor view.
         * Returns the created [LiveChatOverlayButtonView] so the caller can
         * call [init] again to re-configure or [detachOverlay] to remove it.
         */
        @JvmStatic
        fun attach(activity: Activity, config: LiveChatConfig): LiveChatOverlayButtonView {
            // Assumes the window's decor view is a FrameLayout; any other type makes this cast
            // throw.
            val decorView = activity.window.decorView as FrameLayout
            val overlay = LiveChatOverlayButtonView(activity)
            val params = FrameLayout.LayoutParams(0, 0) // zero-sized — no layout impact
            // The view is added before init. If the window is already attached, onAttachedToWindow
            // fires during addView, finds config null and does nothing, and init then builds the
            // controller. When attach is called from onCreate, before the window is attached, init
            // only stores the config, and the controller is built once the window attaches.
            decorView.addView(overlay, params)
            overlay.init(config)
            return overlay
        }

        /**
         * Convenience variant — builds a [LiveChatConfig] from [widgetId]
         * and attaches the floating button.
         */
        @JvmStatic
        fun attach(activity: Activity, widgetId: String): LiveChatOverlayButtonView =
            attach(activity, LiveChatConfig(widgetId = widgetId))
    }

    // ── Initialisation ──────────────────────────────────────────────────────────

    /**
     * Configure the overlay with a [LiveChatConfig].
     * Call this after the view is inflated or added to a layout.
     */
    fun init(config: LiveChatConfig) {
        this.config = config
        // Calling init again while attached replaces the controller with one that uses the new
        // config. When not attached, only the config is stored.
        if (isAttachedToWindow) {
            setupController()
        }
    }

    /**
     * Convenience variant — constructs a [LiveChatConfig] with default settings
     * using the supplied [widgetId].
     */
    fun init(widgetId: String) {
        init(LiveChatConfig(widgetId = widgetId))
    }

    /**
     * Manually remove the floating button from the window.
     * Useful when you want to programmatically hide or switch to a different config.
     */
    fun detachOverlay() {
        // This does nothing when no controller exists. The config is kept, so if the view is
        // attached to a window again, onAttachedToWindow builds a new controller.
        controller?.detach()
        controller = null
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (config != null) {
            setupController()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removes the button whenever the view leaves its window, including when the hosting
        // Activity's window is torn down.
        detachOverlay()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Zero-sized — never affects host layout
        setMeasuredDimension(0, 0)
    }

    // ── Internal ─────────────────────────────────────────────────────────────

    private fun setupController() {
        // Detaching first keeps repeated init calls, and a re-attachment after init, from leaving
        // an earlier button on screen.
        controller?.detach()
        // If the context chain leads to no Activity, no new controller is created and no button is
        // shown.
        val activity = context.unwrapActivity() ?: return
        // The config!! assertion holds because init sets config before calling this, and
        // onAttachedToWindow checks it for null first.
        controller = FloatingButtonController(activity, config!!).also { it.attach() }
    }
}
