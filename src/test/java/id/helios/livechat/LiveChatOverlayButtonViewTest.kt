/*
 * Tests LiveChatOverlayButtonView, the View form that lays a full-window ComposeView over an
 * Activity's decor view. It covers attaching, init while attached, detaching, removal by the host,
 * and destroying the Activity with the overlay still present. It also covers hiding the button at
 * an edge and bringing it back, opening and closing the chat, and a view inflated with an
 * attribute set. After each attach the main Looper is idled, so anything attaching queued on the
 * main thread has run before the checks.
 */
package id.helios.livechat

import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import id.helios.livechat.view.LiveChatOverlayButtonView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveChatOverlayButtonViewTest {
    @get:Rule val compose = createEmptyComposeRule()
    // As in a host app, the content is set first, which gives the decor view its view-tree owners.
    private val lifecycle = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    private val activity = lifecycle.get().apply { setContentView(FrameLayout(this)) }
    private val decor get() = activity.window.decorView as ViewGroup
    private val button get() = compose.onNodeWithContentDescription("Open chat")
    private val tab get() = compose.onNodeWithContentDescription("Restore chat")

    /**
     * Counts only direct children of the decor view; the test's content FrameLayout sits deeper,
     * so every ComposeView counted here is an overlay.
     */
    private fun overlays() = (0 until decor.childCount).count { decor.getChildAt(it) is ComposeView }
    private fun attach() = LiveChatOverlayButtonView.attach(activity, "w-8")
        .also { shadowOf(Looper.getMainLooper()).idle() }

    @Test fun attachShowsOneButtonUntilDetached() {
        val overlay = attach()
        button.assertExists()
        // init on an overlay that is already attached must not add a second one.
        overlay.init("w-9")
        assertEquals(1, overlays())
        overlay.detachOverlay()
        assertEquals(0, overlays())
        // Removed by the host straight from the decor view after a new init, the overlay must
        // leave no ComposeView and no button behind.
        overlay.init("w-9")
        decor.removeView(overlay)
        assertEquals(0, overlays())
        button.assertDoesNotExist()
        attach()
        // Destroying the Activity while an overlay is still attached must let the window tear the
        // decor view down, which leaves it with no parent.
        lifecycle.pause().stop().destroy()
        assertEquals(null, decor.parent)
    }

    @Test fun dragToAnEdgeHidesTheButtonAndOnlyATapOrInwardSwipeBringsItBack() {
        attach()
        val start = button.centerInRoot()
        // A long, slow swipe right and 100 px down ends against the right edge, so the button
        // hides behind a tab on the right half.
        button.performTouchInput { swipe(center, center + Offset(2000f, 100f), durationMillis = 400) }
        assertTrue(tab.centerInRoot().x > decor.width / 2f)
        // A swipe outward, to the right, must leave the button hidden.
        tab.performTouchInput { swipe(center, center + Offset(100f, 0f)) }
        button.assertDoesNotExist()
        // Only an inward swipe, to the left, restores the button.
        tab.performTouchInput { swipe(center, center - Offset(100f, 0f)) }
        val back = button.centerInRoot()
        // The restored button sits right of where it started and lower, because the hiding drag
        // also carried it 100 px down.
        assertTrue(back.x > start.x && back.y > start.y)
        button.performTouchInput { swipe(center, center + Offset(2000f, 0f), durationMillis = 400) }
        // Hidden at the right edge again, the button also comes back on a plain tap of the tab.
        tab.performClick()
        button.assertExists()
    }

    @Test fun tapOpensTheChatUntilThePageOrBackClosesIt() {
        attach()
        button.performClick()
        button.assertDoesNotExist()
        val webView = webViews().single()
        assertEquals(LiveChatConfig(widgetId = "w-8").fullUrl, shadowOf(webView).lastLoadedUrl)
        // The page's background tap closes the chat, so the button can be tapped again at once.
        webView.callBridge("onBackgroundTap")
        button.performClick()
        button.assertDoesNotExist()
        // Back, sent through the Activity's dispatcher, closes the chat a second way.
        activity.onBackPressedDispatcher.onBackPressed()
        button.assertExists()
    }

    @Test fun inflatedViewShowsTheButtonOnceInitAndAdded() {
        // Built as layout inflation would build it, the view shows nothing after init until a host
        // adds it to the hierarchy.
        val overlay = LiveChatOverlayButtonView(activity, Robolectric.buildAttributeSet().build())
        overlay.init("w-10")
        assertTrue(overlays() == 0)
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(overlay)
        button.assertExists()
    }
}
