/*
 * Tests LiveChatWebView directly: its JavaScript bridge and the error handling of its
 * WebViewClient. The three callbacks passed in record their own name and whether they ran on the
 * main Looper. callBridge calls the bridge from a background thread, as page script does, so the
 * first test shows that each bridge method hands its callback to the UI thread in call order. The
 * second test feeds the client errors built here and reads the reload count and cache mode.
 */
package id.helios.livechat

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import androidx.compose.ui.test.junit4.createComposeRule
import id.helios.livechat.internal.LiveChatWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class LiveChatWebViewTest {
    @get:Rule val compose = createComposeRule()
    private val config = LiveChatConfig(widgetId = "w-2")
    private val calls = mutableListOf<Pair<String, Boolean>>()

    /**
     * Each returned lambda records a pair: its name, and true when it ran on the main thread.
     */
    private fun record(name: String) = { calls += name to (Looper.myLooper() == Looper.getMainLooper()) }

    private fun showWebView() = compose.setContent {
        LiveChatWebView(config, false, {}, record("opened"), record("closed"), record("background"))
    }.let { webViews().single() }

    @Test fun bridgeCallsReachTheirCallbacksOnTheUiThread() {
        val webView = showWebView()
        for (method in listOf("onPanelOpen", "onPanelClose", "onBackgroundTap")) webView.callBridge(method)
        assertEquals(listOf("opened" to true, "closed" to true, "background" to true), calls)
    }

    @Test fun failedMainFrameRetriesOnceFromCacheAndEachPageGetsTheStateScript() {
        val webView = showWebView()
        val client = shadowOf(webView).webViewClient
        // Builds a WebResourceRequest as a dynamic proxy: isForMainFrame answers the given flag,
        // and any other method answers the config's URL parsed as a Uri.
        fun request(mainFrame: Boolean) = Proxy.newProxyInstance(
            javaClass.classLoader, arrayOf(WebResourceRequest::class.java),
        ) { _, method, _ -> if (method.name == "isForMainFrame") mainFrame else Uri.parse(config.fullUrl) }
            as WebResourceRequest
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        fun fail(mainFrame: Boolean) = client.onReceivedError(webView, request(mainFrame), error)

        // An error on a subresource must neither reload the page nor change its cache mode.
        fail(mainFrame = false)
        assertEquals(0, shadowOf(webView).reloadInvocations)
        assertEquals(WebSettings.LOAD_DEFAULT, webView.settings.cacheMode)
        // The first main-frame failure reloads once with LOAD_CACHE_ELSE_NETWORK; a second failure
        // right after it does not reload again.
        fail(mainFrame = true)
        fail(mainFrame = true)
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.settings.cacheMode)

        // A finished page gets the state script with its MutationObserver and also makes a retry
        // possible again, so the next main-frame failure reloads a second time.
        client.onPageFinished(webView, config.fullUrl)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("new MutationObserver(detectState)"))
        fail(mainFrame = true)
        assertEquals(2, shadowOf(webView).reloadInvocations)
    }
}
