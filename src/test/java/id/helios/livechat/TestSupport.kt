/*
 * Test helpers: an online network for Robolectric's ConnectivityManager, the WebViews in every
 * window, and a call into a WebView's "AndroidBridge" from another thread, as the page makes it.
 */
package id.helios.livechat

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import kotlin.concurrent.thread

/**
 * Gives Robolectric's active network both the internet and validated capabilities, so code that
 * reads those capabilities sees the device as online.
 */
fun goOnline() {
    val cm = ApplicationProvider.getApplicationContext<Application>()
        .getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

fun webViews(): List<WebView> {
    // WindowManagerGlobal is not public API, so reflection reaches its instance and its mViews
    // list of root views, one for each window.
    val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    fun find(v: View): List<WebView> = when (v) {
        is WebView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { find(v.getChildAt(it)) }
        else -> emptyList()
    }
    // Searches every window's view tree, not only one Activity's content.
    return ReflectionHelpers.getField<List<View>>(global, "mViews").flatMap(::find)
}

/**
 * Centre of the node's bounds, measured from the root, in pixels.
 */
fun SemanticsNodeInteraction.centerInRoot() = fetchSemanticsNode().boundsInRoot.center

fun WebView.callBridge(method: String) {
    // AndroidBridge is the name under which the WebView's JavaScript interface was registered.
    val bridge = shadowOf(this).getJavascriptInterface("AndroidBridge")
    val call = bridge.javaClass.getMethod(method).apply { isAccessible = true }
    // Called on a new thread and joined, since page script calls arrive off the UI thread; idling
    // the main Looper afterwards runs whatever the bridge posted to it.
    thread { call.invoke(bridge) }.join()
    shadowOf(Looper.getMainLooper()).idle()
}
