/*
 * Wraps the Compose chat widget in a FrameLayout so that XML layouts can host it. The frame starts
 * empty, and each init call swaps in a new ComposeView built around the given LiveChatConfig that
 * fills the frame. Only the ComposeView this class created is tracked, so init removes just that
 * child and leaves any other children of the frame in place.
 */
package id.helios.livechat.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.compose.ui.platform.ComposeView
import id.helios.livechat.LiveChatConfig
import id.helios.livechat.compose.LiveChatWidget

/**
 * A View-based wrapper around [LiveChatWidget] for embedding the Live Chat widget
 * inside View-based (non-Compose) screens — e.g. within an [android.app.Activity]
 * that uses [android.view.View] XML layouts.
 *
 * ## Usage
 *
 * **From the Activity (programmatic):**
 * ```kotlin
 * class MainActivity : AppCompatActivity() {
 *     override fun onCreate(savedInstanceState: Bundle?) {
 *         super.onCreate(savedInstanceState)
 *         setContentView(R.layout.activity_main)
 *
 *         val chatWidget = findViewById<LiveChatView>(R.id.liveChatView)
 *         chatWidget.init(LiveChatConfig(widgetId = "your-widget-id"))
 *     }
 * }
 * ```
 *
 * **From XML layout (static):**
 * ```xml
 * <id.helios.livechat.view.LiveChatView
 *     android:id="@+id/liveChatView"
 *     android:layout_width="match_parent"
 *     android:layout_height="0dp"
 *     android:layout_weight="1" />
 * ```
 * Then in your Activity, call `findViewById<LiveChatView>(R.id.liveChatView).init(...)`.
 */
class LiveChatView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * This is null until the first init. After that it holds the one ComposeView this frame added,
     * so a later init removes exactly that view.
     */
    private var composeView: ComposeView? = null

    /**
     * Call this after the view is inflated or constructed.
     * Nothing is shown until [init] has been called.
     *
     * @param config  The [LiveChatConfig] to pass to the Compose [LiveChatWidget].
     */
    fun init(config: LiveChatConfig) {
        // Remove previous Compose surface if already initialised.
        composeView?.let { removeView(it) }

        // A fresh ComposeView is built on every init, so a new config starts the widget from an
        // empty composition rather than updating the existing one.
        val cv = ComposeView(context).apply {
            setContent { LiveChatWidget(config = config) }
        }
        composeView = cv
        // MATCH_PARENT in both directions makes the widget take the frame's full size, for example
        // the height given by 0dp with layout_weight 1 in the XML sample.
        addView(cv, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT,
        ))
    }

    /**
     * Convenience overload — constructs a [LiveChatConfig] with default settings
     * using the supplied [widgetId].
     */
    fun init(widgetId: String) {
        // An empty widgetId is accepted and passed on unchanged, since no check is made before
        // building the config.
        init(LiveChatConfig(widgetId = widgetId))
    }
}
