/*
 * Shows a hosted live-chat page inside a Compose screen through a WebView, then opens and tracks
 * its chat panel with injected page scripts. The factory builds a FrameLayout around the WebView,
 * sets it up and loads config.fullUrl. Each finished page gets a watcher script that calls back
 * through the AndroidBridge object, which moves to the UI thread before calling the panel and
 * background-tap lambdas. The update block reacts to isOpen by running the auto-open script or
 * clearing its guard flag. Fullscreen video swaps the WebView for a custom view in the same
 * container and reports the change through onFullscreenChanged.
 */
package id.helios.livechat.internal

import android.annotation.SuppressLint
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import id.helios.livechat.LiveChatConfig
import id.helios.livechat.view.unwrapActivity

/**
 * JavaScript yang dijalankan saat widget perlu dibuka.
 * Meniru flow: trigger resize → cari tombol launcher → klik otomatis.
 */
private const val AUTO_OPEN_JS = """(function() {
    if (window._livechatAutoOpened) return;
    var _attempts = 0;

    window.dispatchEvent(new Event('resize'));

    function tryOpen() {
        var w = window.innerWidth, h = window.innerHeight;
        if (w === 0 || h === 0) {
            if (++_attempts < 30) setTimeout(tryOpen, 100);
            return;
        }
        var elems = document.querySelectorAll('*');
        for (var i = 0; i < elems.length; i++) {
            var el = elems[i];
            var s = window.getComputedStyle(el);
            if (s.position !== 'fixed') continue;
            var r = el.getBoundingClientRect();
            if (r.width > 10 && r.width < 150
                && r.height > 10 && r.height < 150
                && r.bottom > h * 0.4) {
                console.log('[LiveChat] launcher found: ' + el.tagName + ' ' + Math.round(r.width) + 'x' + Math.round(r.height) + ' bottom=' + Math.round(r.bottom));
                el.click();
                window._livechatAutoOpened = true;
                return;
            }
        }
        console.log('[LiveChat] launcher not found, attempt ' + _attempts);
        if (++_attempts < 25) setTimeout(tryOpen, 200);
    }

    setTimeout(tryOpen, 200);
})();"""

/**
 * JavaScript yang dijalankan setelah halaman selesai load.
 * Memasang MutationObserver untuk mendeteksi perubahan panel widget
 * dan memanggil AndroidBridge.onPanelOpen() / onPanelClose().
 */
private const val WIDGET_STATE_JS = """(function() {
    var _startTime = Date.now();
    var _wasExpanded = false;

    function hasLargePanel() {
        var minDim = Math.min(window.innerWidth, window.innerHeight);
        var threshold = minDim * 0.5;
        var elems = document.querySelectorAll('div, section, aside, main, iframe');
        for (var i = 0; i < elems.length; i++) {
            var el = elems[i];
            if (el === document.documentElement || el === document.body) continue;
            var r = el.getBoundingClientRect();
            var s = window.getComputedStyle(el);
            if (r.height > threshold
                && r.width > threshold
                && r.top >= 0 && r.top < window.innerHeight
                && (s.position === 'fixed' || s.position === 'absolute')
                && s.display !== 'none'
                && s.visibility !== 'hidden'
                && parseFloat(s.opacity || '1') > 0.5) {
                return true;
            }
        }
        return false;
    }

    function detectState() {
        var nowExpanded = hasLargePanel();
        var elapsed = Date.now() - _startTime;
        if (nowExpanded === _wasExpanded) return;
        if (nowExpanded && elapsed > 300) AndroidBridge.onPanelOpen();
        else if (!nowExpanded) AndroidBridge.onPanelClose();
        _wasExpanded = nowExpanded;
    }

    new MutationObserver(detectState).observe(document.documentElement, {
        childList: true, subtree: true,
        attributes: true, attributeFilter: ['style', 'class']
    });

    document.addEventListener('click', function(e) {
        var t = e.target;
        if (t === document.body || t === document.documentElement) {
            AndroidBridge.onBackgroundTap();
        }
    }, true);
})();"""

/**
 * WebView yang memuat URL live chat.
 * Saat isOpen, launcher widget diklik otomatis lewat evaluateJavascript;
 * perubahan state panel dilaporkan kembali lewat AndroidBridge.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun LiveChatWebView(
    config: LiveChatConfig,
    isOpen: Boolean,
    onFullscreenChanged: (Boolean) -> Unit,
    onPanelOpened: () -> Unit,
    onPanelClosed: () -> Unit,
    onBackgroundTapped: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The factory runs once and builds the views. The update block runs after it and again on
    // later recompositions, so it can fire before the page has finished loading, which is why the
    // auto-open script retries.
    AndroidView(
        factory = { context ->
            // Container yang berisi: [0] = WebView utama, [1] = customView saat fullscreen
            val container = FrameLayout(context).apply {
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
            }

            val webView = WebView(context).apply {
                // The WebView fills the container, so a fullscreen custom view added later covers
                // exactly the same area.
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
                // Hardware layer
                setLayerType(View.LAYER_TYPE_HARDWARE, null)
                // Latar belakang transparan
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                // Sembunyikan scrollbar
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false

                // These settings are applied before loadUrl further down, so the first request
                // already uses them.
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true          // localStorage
                    // Together with useWideViewPort, the page is laid out at the width its
                    // viewport meta asks for and then zoomed out to fit the view.
                    loadWithOverviewMode = true
                    useWideViewPort = true
                    setSupportZoom(false)
                    // Lets the page start media without a tap, since taps made by the injected
                    // scripts are synthetic.
                    mediaPlaybackRequiresUserGesture = false
                    javaScriptCanOpenWindowsAutomatically = true
                    mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                    // User Agent tanpa penanda "wv"
                    userAgentString = userAgentString.replace("; wv", "")
                    cacheMode = WebSettings.LOAD_DEFAULT
                }

                // Lets cross-site frames inside the chat page keep their cookies in this WebView.
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

                // Bridge untuk mendeteksi perubahan state panel dari JS
                addJavascriptInterface(object {
                    // Bridge methods are called from a WebView background thread, so each one
                    // hands its lambda to the UI thread of the Activity behind the context, which
                    // a bottom sheet wraps. If no Activity is found, the call is silently dropped.
                    @JavascriptInterface
                    fun onPanelOpen() {
                        context.unwrapActivity()?.runOnUiThread { onPanelOpened() }
                    }
                    @JavascriptInterface
                    fun onPanelClose() {
                        context.unwrapActivity()?.runOnUiThread { onPanelClosed() }
                    }
                    // Called when a captured click lands directly on the body or the root element,
                    // meaning the tap was outside any widget element.
                    @JavascriptInterface
                    fun onBackgroundTap() {
                        Log.d("LiveChat", "Background tapped → close")
                        context.unwrapActivity()?.runOnUiThread { onBackgroundTapped() }
                    }
                }, "AndroidBridge")

                webViewClient = object : WebViewClient() {
                    // Fallback cache saat koneksi gagal
                    private var loadingFromCache = false

                    // Returning false keeps every navigation inside this WebView instead of
                    // handing it to another app.
                    override fun shouldOverrideUrlLoading(
                        view: WebView?,
                        request: WebResourceRequest?
                    ): Boolean = false   // semua URL tetap di WebView

                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        // The cache retry has finished, so later loads use the network again.
                        view?.settings?.cacheMode = WebSettings.LOAD_DEFAULT
                        loadingFromCache = false
                        Log.d("LiveChat", "Page finished: $url")
                        // Injected on every finished page, including cache reloads, so each new
                        // document gets its own observer. The script treats a panel as open when
                        // an element is fixed or absolute, visible with opacity above 0.5, starts
                        // inside the viewport, and is larger than half the smaller viewport side
                        // in both dimensions. For example, a 400x800 viewport needs more than 200
                        // by 200. An open state seen within 300 ms of injection is not reported,
                        // but it is still recorded, so a later close is reported.
                        view?.evaluateJavascript(WIDGET_STATE_JS, null)
                    }

                    override fun onReceivedError(
                        view: WebView?,
                        request: WebResourceRequest?,
                        error: WebResourceError?
                    ) {
                        super.onReceivedError(view, request, error)
                        // Only main-frame failures trigger the fallback, because a failed image or
                        // script request should not reload the whole page.
                        if (request?.isForMainFrame == true && !loadingFromCache) {
                            Log.d("LiveChat", "Network error, retrying from cache")
                            loadingFromCache = true
                            // Switches the cache mode before reloading, so the retry serves cached
                            // content when it exists.
                            view?.settings?.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
                            view?.reload()
                        }
                    }
                }

                webChromeClient = object : WebChromeClient() {
                    private var customView: View? = null
                    private var customViewCallback: CustomViewCallback? = null

                    // Tampilkan customView fullscreen di atas WebView
                    override fun onShowCustomView(
                        view: View?,
                        callback: CustomViewCallback?
                    ) {
                        // The callback is kept so that onHideCustomView can tell the WebView the
                        // fullscreen view has been dismissed.
                        customView = view
                        customViewCallback = callback
                        // Hides the WebView itself rather than the container, because the
                        // container must stay visible to show the custom view.
                        this@apply.visibility = View.GONE
                        view?.let {
                            // The custom view is added after the WebView, so the WebView stays at
                            // child index 0, which is the index the update block reads.
                            container.addView(it, FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                            ))
                        }
                        onFullscreenChanged(true)
                    }

                    // Sembunyikan customView dan kembalikan WebView ke foreground
                    override fun onHideCustomView() {
                        customView?.let { container.removeView(it) }
                        customView = null
                        // Notifies the WebView after the view is removed, so the page can restore
                        // its normal video state.
                        customViewCallback?.onCustomViewHidden()
                        customViewCallback = null
                        this@apply.visibility = View.VISIBLE
                        onFullscreenChanged(false)
                    }

                    // Teruskan pesan console JS ke Logcat
                    override fun onConsoleMessage(msg: ConsoleMessage?): Boolean {
                        Log.d("LiveChat", "JS: ${msg?.message()}")
                        // Returning true marks the message as handled. The auto-open script's
                        // launcher logs therefore appear here under the LiveChat tag.
                        return true
                    }
                }

                Log.d("LiveChat", "Loading: ${config.fullUrl}")
                loadUrl(config.fullUrl)
            }

            container.addView(webView)
            container
        },
        modifier = modifier
            .systemBarsPadding(),  // widget menghormati status bar & navigation bar
        // Leaving composition destroys the WebView, so its page, timers and context are released.
        onRelease = { container -> (container.getChildAt(0) as? WebView)?.destroy() },
        update = { container ->
            val webView = container.getChildAt(0) as? WebView
            if (isOpen) {
                // Buka widget dengan mengklik launcher secara otomatis
                webView?.post {
                    // Posted so it runs after the current layout pass. The script's guard flag
                    // makes repeated updates with isOpen still true do nothing once a click has
                    // succeeded. It retries every 100 ms while the viewport size is zero, then
                    // every 200 ms scans fixed elements between 10 and 150 px wide and tall whose
                    // bottom is below 40% of the height. For example, with a height of 800 the
                    // bottom must exceed 320. Both loops share one counter, so zero-size retries
                    // reduce the number of scans that remain.
                    webView.evaluateJavascript(AUTO_OPEN_JS, null)
                }
            } else {
                // Reset flag _livechatAutoOpened agar bisa klik lagi saat buka ulang
                webView?.evaluateJavascript("window._livechatAutoOpened = false;", null)
            }
        }
    )
}
