/*
 * Checks each way a host app can show the widget outside Compose: LiveChatActivity started through
 * launch, a LiveChatFragment added to a FragmentActivity, and a LiveChatView that is given init
 * twice. It also checks that LiveChatActivity started without a widget id finishes at once. Each
 * showing test finds the button by its "Open chat" description. It then compares the URL last
 * loaded by the one WebView found across every window with the fullUrl of a config built from the
 * same id.
 */
package id.helios.livechat

import android.content.Intent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.fragment.app.FragmentActivity
import id.helios.livechat.view.LiveChatActivity
import id.helios.livechat.view.LiveChatFragment
import id.helios.livechat.view.LiveChatView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveChatHostsTest {
    /**
     * An empty rule starts no Activity of its own, so it finds the Compose content inside the
     * Activities these tests build themselves.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val button get() = compose.onNodeWithContentDescription("Open chat")

    @Test fun launchStartsTheActivityThatShowsTheWidget() {
        val caller = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        LiveChatActivity.launch(caller, "w-4")
        // launch only starts an Intent from the caller, which Robolectric records; building
        // LiveChatActivity from that recorded Intent is what actually runs it.
        val intent = shadowOf(caller).nextStartedActivity
        Robolectric.buildActivity(LiveChatActivity::class.java, intent).setup()
        button.assertExists()
        assertEquals(LiveChatConfig(widgetId = "w-4").fullUrl, shadowOf(webViews().single()).lastLoadedUrl)
    }

    @Test fun activityWithoutWidgetIdFinishesAtOnce() {
        val activity = Robolectric.buildActivity(
            LiveChatActivity::class.java,
            Intent(Intent.ACTION_VIEW).setClassName("id.helios.livechat", LiveChatActivity::class.java.name),
        ).setup().get()
        assertTrue(activity.isFinishing)
    }

    @Test fun fragmentShowsTheWidget() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = LiveChatFragment.newInstance("w-5")
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        button.assertExists()
        assertEquals(LiveChatConfig(widgetId = "w-5").fullUrl, shadowOf(webViews().single()).lastLoadedUrl)
    }

    @Test fun laterInitReplacesOnlyTheViewsOwnComposeView() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val chat = LiveChatView(activity)
        val hostChild = View(activity)
        chat.addView(hostChild)
        activity.setContentView(chat)
        chat.init("w-6")
        // Index 1, because the host's own child was added first and holds index 0.
        val first = chat.getChildAt(1)
        chat.init(LiveChatConfig(widgetId = "w-7"))
        // A second init must keep exactly two children: the host's view untouched at 0, and at 1 a
        // new ComposeView that replaced the first instead of being added beside it.
        assertEquals(2, chat.childCount)
        assertSame(hostChild, chat.getChildAt(0))
        assertNotSame(first, chat.getChildAt(1))
        assertTrue(chat.getChildAt(1) is ComposeView)
        button.assertExists()
        // single() fails if the replaced ComposeView's WebView were still in a window, so this
        // also proves the old view was removed.
        assertEquals(LiveChatConfig(widgetId = "w-7").fullUrl, shadowOf(webViews().single()).lastLoadedUrl)
    }
}
