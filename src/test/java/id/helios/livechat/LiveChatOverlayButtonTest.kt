/*
 * Drives the Compose LiveChatOverlayButton inside the rule's own host Activity. One test taps the
 * button and checks that a WebView loading the config's fullUrl takes its place, then that a
 * background-tap call from the page brings the button back. The other starts with the button right
 * of the middle and drags it far past the left edge. It then checks that a restore tab shows on
 * the left half and that tapping the tab brings the button back on that side.
 */
package id.helios.livechat

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import id.helios.livechat.compose.LiveChatOverlayButton
import androidx.compose.ui.test.onRoot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveChatOverlayButtonTest {
    @get:Rule val compose = createComposeRule()
    private val config = LiveChatConfig(widgetId = "w-3")
    private val button get() = compose.onNodeWithContentDescription("Open chat")
    private val tab get() = compose.onNodeWithContentDescription("Restore chat")

    @Test fun tapOpensTheSheetWithTheChatUntilThePageClosesIt() {
        compose.setContent { LiveChatOverlayButton(config) }
        button.performClick()
        button.assertDoesNotExist()
        val webView = webViews().single()
        assertEquals(config.fullUrl, shadowOf(webView).lastLoadedUrl)
        webView.callBridge("onBackgroundTap")
        button.assertExists()
    }

    @Test fun dragReleasedAtAnEdgeHidesBehindTheTabUntilTapped() {
        compose.setContent { LiveChatOverlayButton(config) }
        val middle = compose.onRoot().fetchSemanticsNode().size.width / 2f
        assertTrue(button.centerInRoot().x > middle)
        // An x of -2000 lies beyond any screen width, so the release lands against the left edge.
        button.performTouchInput { swipe(center, Offset(-2000f, center.y), durationMillis = 400) }
        button.assertDoesNotExist()
        assertTrue(tab.centerInRoot().x < middle)
        tab.performClick()
        tab.assertDoesNotExist()
        assertTrue(button.centerInRoot().x < middle)
    }
}
