/*
 * Shows a floating chat button over the host content and, after a tap while the device is online,
 * expands an embedded chat WebView to fill the container. Two remembered flags drive the layout:
 * isOpen, set by the button and cleared by back, the page's panel close or a background tap, and
 * isFullscreen, reported by the WebView. Together they choose the WebView's modifier and whether
 * the button is drawn. The WebView is always composed, so it stays in the tree while the chat is
 * closed.
 */
package id.helios.livechat.compose

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import id.helios.livechat.LiveChatConfig
import id.helios.livechat.R
import id.helios.livechat.internal.LiveChatWebView

/**
 * Live Chat Widget — plain Box overlay with a floating chat button.
 *
 * While the chat is closed and not fullscreen, the WebView is given
 * size(0.dp) so it takes no space and intercepts no touches; otherwise
 * it fills the Box. The back gesture closes an open chat.
 */
@Composable
fun LiveChatWidget(
    config: LiveChatConfig,
    modifier: Modifier = Modifier
) {
    // Kept with remember, so it survives recomposition but resets if the widget leaves the
    // composition.
    var isOpen       by remember { mutableStateOf(false) }
    // Only onFullscreenChanged writes this. While it is true, the WebView fills the Box and the
    // button is hidden, even if isOpen is false.
    var isFullscreen by remember { mutableStateOf(false) }
    val context      = LocalContext.current

    BackHandler(enabled = isOpen) {
        isOpen = false
    }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // With isOpen false and isFullscreen false, the WebView gets the zero-size corner slot.
        // Any other combination, such as isOpen false with isFullscreen true, gives fillMaxSize.
        val webViewModifier = when {
            !isOpen && !isFullscreen ->
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(
                        end    = config.endMarginDp.dp,
                        bottom = config.bottomMarginDp.dp
                    )
                    .size(0.dp)
            else -> Modifier.fillMaxSize()
        }

        // Composed before the button, so the button, drawn later in the same Box, sits on top of
        // it.
        LiveChatWebView(
            config              = config,
            isOpen              = isOpen,
            onFullscreenChanged = { isFullscreen = it },
            onPanelOpened       = {},
            onPanelClosed       = { isOpen = false },
            onBackgroundTapped  = { isOpen = false },
            modifier            = webViewModifier
        )

        // Uses the same condition as the zero-size branch, so the button appears exactly when the
        // WebView is collapsed.
        if (!isOpen && !isFullscreen) {
            FloatingActionButton(
                onClick = remember(context, config) {
                    {
                        // Checked on every tap. An offline tap only shows a toast and leaves
                        // isOpen false.
                        if (context.isOnline()) {
                            Toast.makeText(context, config.toastOpening, Toast.LENGTH_SHORT).show()
                            isOpen = true
                        } else {
                            Toast.makeText(context, config.toastNoInternet, Toast.LENGTH_SHORT).show()
                        }
                    }
                },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .navigationBarsPadding()
                    .padding(end = config.endMarginDp.dp, bottom = config.bottomMarginDp.dp)
                    .size(config.fabSizeDp.dp),
                shape          = CircleShape,
                containerColor = Color(config.fabColor),
                contentColor   = Color(config.fabIconColor)
            ) {
                // Falls back to the bundled logo drawable when config.fabIconRes is null.
                Image(
                    painter            = painterResource(config.fabIconRes ?: R.drawable.logo_shadow),
                    contentDescription = "Open chat",
                    modifier           = Modifier.size(26.dp)
                )
            }
        }
    }
}

/**
 * Returns true only when an active network exists and its capabilities include both internet
 * access and validation. A missing network or capabilities object yields false.
 */
private fun Context.isOnline(): Boolean {
    val cm      = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = cm.activeNetwork ?: return false
    val caps    = cm.getNetworkCapabilities(network) ?: return false
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}
