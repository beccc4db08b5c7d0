/*
 * Tests the Compose LiveChatWidget in a ComponentActivity, where its WebView exists and is looked
 * up before any tap. Offline, a tap shows a toast, keeps the button, and runs only the script that
 * clears the auto-opened flag. Online, after goOnline, each tap shows an opening toast and runs
 * script that looks for the launcher. It also hides the button and widens the chat's container
 * from zero to the window's width. Full-screen video from the page hides the button and the
 * WebView until the video ends.
 */
package id.helios.livechat

import android.view.View
import android.webkit.WebChromeClient
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import id.helios.livechat.compose.LiveChatWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LiveChatWidgetTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val config = LiveChatConfig(widgetId = "w-1")
    private val button get() = compose.onNodeWithContentDescription("Open chat")

    private fun showWidget() = compose.setContent { LiveChatWidget(config) }.let { webViews().single() }

    @Test fun offlineTapShowsNoInternetAndStaysClosed() {
        val webView = showWidget()
        button.performClick()
        assertEquals("Need internet connection", ShadowToast.getTextOfLatestToast())
        button.assertExists()
        // The last script run offline only clears the page's auto-opened flag.
        assertEquals("window._livechatAutoOpened = false;", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test fun onlineTapOpensTheChatAndThePageClosesIt() {
        goOnline()
        val webView = showWidget()
        assertEquals(config.fullUrl, shadowOf(webView).lastLoadedUrl)
        val chat = webView.parent as View
        // Before any tap, the WebView's container is laid out with zero width.
        assertEquals(0, chat.width)
        // Opens and closes the chat once for each way of closing it, so every close must leave the
        // widget ready to open again.
        for (close in listOf<() -> Unit>(
            { webView.callBridge("onPanelClose") },
            { webView.callBridge("onBackgroundTap") },
            { compose.activity.onBackPressedDispatcher.onBackPressed() },
        )) {
            button.performClick()
            assertEquals("Opening Live Chat...", ShadowToast.getTextOfLatestToast())
            button.assertDoesNotExist()
            assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("launcher found"))
            assertEquals(compose.activity.window.decorView.width, chat.width)
            close()
            button.assertExists()
        }
        // A panel-open call from the page while the chat is closed must not hide the button.
        webView.callBridge("onPanelOpen")
        button.assertExists()
    }

    @Test fun fullscreenVideoHidesTheButtonUntilItEnds() {
        val webView = showWidget()
        val chrome = shadowOf(webView).webChromeClient
        var hidden = false
        val video = View(compose.activity)
        // The lambda is the CustomViewCallback; it sets hidden when the widget calls it on leaving
        // full screen.
        compose.runOnUiThread { chrome.onShowCustomView(video) { hidden = true } }
        button.assertDoesNotExist()
        assertEquals(View.GONE, webView.visibility)
        // The video goes into the WebView's own parent, in place of the WebView, which is gone.
        assertEquals(video.parent, webView.parent)
        compose.runOnUiThread { chrome.onHideCustomView() }
        button.assertExists()
        assertTrue(hidden)
        assertEquals(View.VISIBLE, webView.visibility)
        // Leaving full screen takes the video out of the hierarchy again.
        assertEquals(null, video.parent)
    }
}
