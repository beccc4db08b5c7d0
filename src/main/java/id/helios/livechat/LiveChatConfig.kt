/*
 * Holds the settings for the live chat widget: its identifier, the floating button's size,
 * margins, colors and optional icon, and the toast texts. Every field except widgetId has a
 * default, and fullUrl builds the widget address from widgetId.
 */
package id.helios.livechat

import android.graphics.Color

/** Configuration for the live chat widget. */
data class LiveChatConfig(
    /** Live chat identifier, passed to the widget URL. */
    val widgetId: String,

    /** Distance from the bottom edge of the screen, in dp. */
    val bottomMarginDp: Float = 24f,

    /** Distance from the end edge of the screen, in dp. */
    val endMarginDp: Float = 24f,

    /** FAB diameter, in dp. */
    val fabSizeDp: Float = 60f,

    /** FAB background color as an Android color int. */
    val fabColor: Int = Color.WHITE,

    /** FAB icon tint color as an Android color int. */
    val fabIconColor: Int = Color.WHITE,

    /** Toast text shown while live chat is opening. */
    val toastOpening: String = "Opening Live Chat...",

    /** Toast text shown when there is no internet connection. */
    val toastNoInternet: String = "Need internet connection",

    /** Optional custom FAB icon drawable resource. */
    val fabIconRes: Int? = null
) {
    /**
     * Computed on each read rather than stored, so it always follows widgetId, inserted verbatim:
     * widgetId "abc" gives "...sdk-mobile?id=abc".
     */
    val fullUrl: String
        get() = "${BuildConfig.LIVECHAT_BASE_URL}?id=$widgetId"
}
