/*
 * Shows the floating chat button over an Activity for LiveChatOverlayButtonView. attach adds one
 * ComposeView that fills the Activity's decor view and detach removes it again; touches that hit
 * no button go on to the screen below. The button's states are MutableStates held here and handed
 * to the gesture parts of id.helios.livechat.compose: initializeButtonPosition places the button
 * once the size is known, DragGestureHandler opens the chat on a tap, moves the button on a drag
 * and hides it on a release near a side edge, and handleRestoreTabGesture on the restore tab brings
 * it back where it was. The chat WebView then covers the Activity until the page's panel close, a
 * tap on its background or back closes it.
 */
package id.helios.livechat.view

import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import id.helios.livechat.LiveChatConfig
import id.helios.livechat.R
import id.helios.livechat.compose.DragGestureHandler
import id.helios.livechat.compose.HIDE_THRESHOLD
import id.helios.livechat.compose.RestoreTab
import id.helios.livechat.compose.handleRestoreTabGesture
import id.helios.livechat.compose.initializeButtonPosition
import id.helios.livechat.internal.LiveChatWebView
import kotlin.math.roundToInt

internal class FloatingButtonController(
    private val activity: Activity,
    private val config: LiveChatConfig,
) {
    private val dragging = mutableStateOf(false)
    // A negative x marks a position that initializeButtonPosition has not placed yet.
    private val position = mutableStateOf(Offset(-1f, 0f))
    private val hiddenOnRight = mutableStateOf(true)
    private val hideCenterY = mutableStateOf(0f)
    private val hidden = mutableStateOf(false)
    private val chatOpen = mutableStateOf(false)
    private var composeView: ComposeView? = null

    fun attach() {
        val decorView = activity.window.decorView as FrameLayout
        composeView = ComposeView(activity).apply { setContent { Overlay() } }
        decorView.addView(
            composeView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
    }

    fun detach() {
        // A destroyed Activity's window takes the whole decor view down, and removing a child while
        // the decor view detaches its children would break that pass.
        if (!activity.isDestroyed) composeView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        composeView = null
    }

    @Composable
    private fun Overlay() = BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val buttonSizePx = with(density) { config.fabSizeDp.dp.toPx() }
        val screenWidthPx = constraints.maxWidth.toFloat()
        val screenHeightPx = constraints.maxHeight.toFloat()
        val hideThresholdPx = with(density) { HIDE_THRESHOLD.toPx() }

        LaunchedEffect(screenWidthPx, screenHeightPx) {
            initializeButtonPosition(screenWidthPx, screenHeightPx, buttonSizePx, density, position)
        }

        val closeChat = { chatOpen.value = false }
        val restore = { hidden.value = false }
        when {
            chatOpen.value -> {
                BackHandler(onBack = closeChat)
                LiveChatWebView(
                    config              = config,
                    isOpen              = true,
                    onFullscreenChanged = {},
                    onPanelOpened       = {},
                    onPanelClosed       = closeChat,
                    onBackgroundTapped  = closeChat,
                    modifier            = Modifier.fillMaxSize(),
                )
            }
            hidden.value -> RestoreTab(
                onRight      = hiddenOnRight.value,
                centerY      = hideCenterY.value,
                screenWidth  = screenWidthPx,
                screenHeight = screenHeightPx,
                onRestore    = restore,
                gesture      = { handleRestoreTabGesture(hiddenOnRight.value, restore) },
            )
            else -> {
                // The handler keeps the sizes it was built with, so a new size builds a new one.
                val dragHandler = remember(screenWidthPx, screenHeightPx, buttonSizePx) {
                    DragGestureHandler(
                        screenWidthPx,
                        dragging,
                        position,
                        buttonSizePx,
                        screenHeightPx,
                        hideThresholdPx,
                        hiddenOnRight,
                        hideCenterY,
                        hidden,
                        chatOpen,
                    )
                }
                Box(
                    modifier = Modifier
                        .offset { IntOffset(position.value.x.roundToInt(), position.value.y.roundToInt()) }
                        .size(config.fabSizeDp.dp)
                        .clip(CircleShape)
                        .background(Color(config.fabColor))
                        .pointerInput(dragHandler, dragHandler),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(
                        painter = painterResource(id = config.fabIconRes ?: R.drawable.logo),
                        contentDescription = "Open chat",
                        modifier = Modifier.padding(8.dp),
                    )
                }
            }
        }
    }
}
