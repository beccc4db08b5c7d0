/*
 * Embeds the Compose chat widget in a Fragment. newInstance stores the widget ID in the arguments
 * Bundle through createArgs, and onCreateView reads it back to build a LiveChatConfig for a new
 * ComposeView. The ID lives in arguments rather than a field, so it is still present when the
 * framework recreates the Fragment through its no-argument constructor.
 */
package id.helios.livechat.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import id.helios.livechat.LiveChatConfig
import id.helios.livechat.compose.LiveChatWidget

/**
 * [Fragment] wrapper for embedding the Live Chat widget inside a traditional View-based screen.
 *
 * Host it in your layout with a FragmentContainerView or add it programmatically:
 *
 * ```kotlin
 * supportFragmentManager.beginTransaction()
 *     .replace(
 *         R.id.chat_container,
 *         LiveChatFragment.newInstance(widgetId = "your-widget-id")
 *     )
 *     .commit()
 * ```
 *
 * Or from XML:
 * ```xml
 * <androidx.fragment.app.FragmentContainerView
 *     android:id="@+id/chat_container"
 *     android:name="id.helios.livechat.view.LiveChatFragment"
 *     android:layout_width="match_parent"
 *     android:layout_height="match_parent" />
 * ```
 */
class LiveChatFragment : Fragment() {

    companion object {
        private const val ARG_WIDGET_ID = "livechat_widget_id"

        @JvmStatic
        fun newInstance(widgetId: String): LiveChatFragment =
            LiveChatFragment().apply {
                arguments = createArgs(widgetId)
            }

        /**
         * Builds the same Bundle that newInstance attaches, for callers that create or register
         * the Fragment themselves.
         */
        @JvmStatic
        fun createArgs(widgetId: String) = Bundle().apply {
            putString(ARG_WIDGET_ID, widgetId)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Unlike the Activity, a missing ID stops nothing. Absent arguments or a missing key
        // become an empty string, which is passed to LiveChatConfig as is.
        val widgetId = arguments?.getString(ARG_WIDGET_ID).orEmpty()
        val config = LiveChatConfig(widgetId = widgetId)
        // A new ComposeView and config are created each time the Fragment's view is recreated, for
        // example when the Fragment returns from the back stack.
        return ComposeView(requireContext()).apply {
            setContent {
                LiveChatWidget(config = config)
            }
        }
    }
}
