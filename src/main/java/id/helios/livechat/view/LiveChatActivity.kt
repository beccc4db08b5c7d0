/*
 * Hosts the Compose chat widget in its own Activity. launch puts the widget ID into an Intent
 * extra, and onCreate reads it back, wraps it in a LiveChatConfig and sets the widget as the
 * Compose content. The extra key is known only to these two methods, so an Intent built any other
 * way carries no ID, and the Activity finishes at once.
 */
package id.helios.livechat.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import id.helios.livechat.LiveChatConfig
import id.helios.livechat.compose.LiveChatWidget

/**
 * Ready-made Activity that renders the Live Chat widget full-screen.
 *
 * Launch via companion factory:
 * ```kotlin
 * LiveChatActivity.launch(context, widgetId = "your-widget-id")
 * ```
 *
 * Or start manually and pass the widget ID in the Intent extras.
 * The Activity finishes immediately when no widget ID is supplied.
 *
 * Applications must declare this Activity in their `AndroidManifest.xml`:
 * ```xml
 * <activity
 *     android:name="id.helios.livechat.view.LiveChatActivity"
 *     android:exported="false" />
 * ```
 */
class LiveChatActivity : ComponentActivity() {

    companion object {
        /**
         * The same key is used for writing the extra in launch and reading it in onCreate, so the
         * two always match.
         */
        private const val EXTRA_WIDGET_ID = "livechat_widget_id"

        /**
         * Launch the Live Chat widget in a new Activity.
         *
         * @param context  Calling context (Activity or application context).
         * @param widgetId Widget ID to display.
         */
        @JvmStatic
        fun launch(context: Context, widgetId: String) {
            context.startActivity(
                Intent(context, LiveChatActivity::class.java).apply {
                    putExtra(EXTRA_WIDGET_ID, widgetId)
                }
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // getStringExtra returns null when the extra is absent or is not a String. An empty string
        // still passes this check and reaches LiveChatConfig unchanged.
        val widgetId = intent.getStringExtra(EXTRA_WIDGET_ID)
        if (widgetId == null) {
            finish()
            return
        }

        val config = LiveChatConfig(widgetId = widgetId)

        // The config is built inside onCreate, so a configuration change that recreates the
        // Activity rebuilds it from the same Intent extra.
        setContent {
            LiveChatWidget(config = config)
        }
    }
}
