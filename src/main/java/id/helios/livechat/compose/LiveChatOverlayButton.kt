/*
 * Draws a floating chat button over its container that the user can tap, drag, or hide against a
 * side edge, and opens the chat web view in a modal bottom sheet. All state lives in
 * LiveChatOverlayButton, and the UI picks one of three modes from it: the restore tab while
 * hidden, the draggable button while the chat is closed, or the sheet while it is open. The
 * button's gesture handler tells a tap from a drag by touch slop and, when a drag is released near
 * an edge, records the side and height that RestoreTab then uses. Restoring only clears isHidden,
 * so the button comes back where it was released.
 */
package id.helios.livechat.compose

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowLeft
import androidx.compose.material.icons.automirrored.filled.ArrowRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import id.helios.livechat.LiveChatConfig
import id.helios.livechat.R
import id.helios.livechat.internal.LiveChatWebView
import kotlin.math.roundToInt

/**
 * Draggable floating action button overlay for Live Chat.
 *
 * Tap the FAB to open a bottom sheet with the chat. Drag it anywhere on
 * screen; release at left or right edge to hide it (a small edge chevron is
 * shown — tap the chevron to restore the FAB).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LiveChatOverlayButton(
    config: LiveChatConfig,
    modifier: Modifier = Modifier,
) {
    var isChatOpen by remember { mutableStateOf(false) }
    var isHidden by remember { mutableStateOf(false) }
    var isDragging by remember { mutableStateOf(false) }
    // The negative x is a "not placed yet" marker: the first LaunchedEffect run checks position.x
    // < 0f, and clamp never produces a negative x afterwards.
    var position by remember { mutableStateOf(Offset(-240f, 0f)) }
    // Read only while isHidden is true; it is overwritten on every hide.
    var hiddenOnRight by remember { mutableStateOf(true) }
    var hideCenterY by remember { mutableStateOf(0f) }   // saved Y when hidden — preserves vertical position
    // With skipPartiallyExpanded the sheet opens straight to its full expanded state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The "screen" bounds used below are this box's constraints, meaning the area given by the
    // caller's modifier, not necessarily the whole display.
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val density = LocalDensity.current

        // Everything is in pixels because position is an Offset in pixels applied through
        // IntOffset.
        val buttonSizePx   = with(density) { BUTTON_SIZE.toPx() }
        val screenWidthPx  = with(density) { maxWidth.toPx() }
        val screenHeightPx = with(density) { maxHeight.toPx() }
        val hideThresholdPx = with(density) { HIDE_THRESHOLD.toPx() }

        // position is the top-left corner, so the centre adds half the size. For example, at
        // density 2.5 the button is 150px, so x = 890 gives a centre of 965.
        fun centerX() = position.x + buttonSizePx / 2
        fun centerY() = position.y + buttonSizePx / 2

        // For example, with width 1080px and a 100px threshold, the button is near an edge when
        // its centre is below 100 or above 980. clamp lets the centre get within 30dp of a side,
        // which is inside the 40dp threshold, so pushing the button against a side always counts.
        fun isNearEdge(): Boolean {
            val cx = centerX()
            return cx < hideThresholdPx || cx > screenWidthPx - hideThresholdPx
        }

        // Keeps the button fully inside the screen
        fun clamp(pos: Offset) = Offset(
            pos.x.coerceIn(0f, screenWidthPx - buttonSizePx),
            pos.y.coerceIn(0f, screenHeightPx - buttonSizePx),
        )

        // ── Position init/resync ───────────────────────────────────────────────
        //
        // Places the button on first layout and keeps it on screen whenever
        // the layout size changes.

        LaunchedEffect(screenWidthPx, screenHeightPx) {
            // Keyed on both dimensions, so it runs again after a rotation or resize. For example,
            // on a 1080×2000 layout with a 150px button and a 40px margin, the first placement is
            // x = 1080 − 150 − 40 = 890 and y = (2000 − 150) / 2 = 925.
            position = if (position.x < 0f) {
                // First layout: start at the right edge, vertically centered
                val margin = with(density) { 16.dp.toPx() }
                clamp(Offset(screenWidthPx - buttonSizePx - margin, (screenHeightPx - buttonSizePx) / 2f))
            } else {
                // Later runs only pull the saved position back inside the new bounds.
                clamp(position)
            }
        }

        // ── Hidden edge tab ────────────────────────────────────────────────────
        //
        // A tab with a chevron sticking out from the hidden edge; tapping it
        // restores the FAB.

        if (isHidden) {
            // Receives pixel sizes and the saved centre Y. onRestore leaves position untouched, so
            // the button reappears at its release spot.
            RestoreTab(
                onRight     = hiddenOnRight,
                centerY     = hideCenterY,
                screenWidth = screenWidthPx,
                screenHeight = screenHeightPx,
                onRestore   = { isHidden = false },
            )
        }

        // ── FAB ───────────────────────────────────────────────────────────────

        else if (!isChatOpen) {
            // The button fades to 0.35 only while a drag hovers near an edge, previewing that
            // releasing there will hide it.
            val bubbleOpacity by animateFloatAsState(
                targetValue = if (isDragging && isNearEdge()) 0.35f else 1f,
                animationSpec = tween(150),
                label = "alpha",
            )
            // The raw float is turned into dp in the shadow modifier below.
            val elevation by animateFloatAsState(
                targetValue = if (isDragging) 20f else 10f,
                animationSpec = tween(120),
                label = "elevation",
            )

            // shadow comes before clip so the shadow is not cut off by the circular clip. The
            // offset lambda reads position at placement time.
            Box(
                modifier = Modifier
                    .offset { IntOffset(position.x.roundToInt(), position.y.roundToInt()) }
                    .size(BUTTON_SIZE)
                    .alpha(bubbleOpacity)
                    .shadow(elevation = elevation.dp, shape = CircleShape)
                    .clip(CircleShape)
                    .background(BUTTON_COLOR)
                    .pointerInput(Unit) {
                        // The block runs again for every new gesture, so each press is judged on
                        // its own as a tap or a drag.
                        awaitEachGesture {
                            val down = awaitFirstDown()
                            var overSlop = Offset.Zero
                            // The callback fires once movement passes the touch slop, and
                            // consuming the change there accepts the drag. over is the movement
                            // beyond the slop, kept so the first step is not lost.
                            val dragStart = awaitTouchSlopOrCancellation(down.id) { change, over ->
                                change.consume()
                                overSlop = over
                            }
                            // A null result means the pointer went up or was cancelled before
                            // passing the slop; every such case is treated as a tap.
                            if (dragStart == null) {
                                // No drag: a tap opens the chat
                                isChatOpen = true
                            } else {
                                isDragging = true
                                position = clamp(position + overSlop)
                                // drag returns when the pointer lifts or is cancelled. Each delta
                                // is clamped right away, so overshooting past an edge does not
                                // build up hidden distance.
                                drag(dragStart.id) { change ->
                                    position = clamp(position + change.positionChange())
                                    change.consume()
                                }
                                // Released near an edge: hide the button on that side
                                if (isNearEdge()) {
                                    // The side follows the centre. For example, with width 1080 a
                                    // centre at 1000 gives the right side and a centre at 60 gives
                                    // the left.
                                    hiddenOnRight = centerX() > screenWidthPx / 2
                                    hideCenterY = centerY()
                                    isHidden = true
                                }
                                // Reset on both paths so the opacity and elevation animations
                                // return to their resting values.
                                isDragging = false
                            }
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Uses the library's own logo when the config gives no icon resource.
                Image(
                    painter = painterResource(id = config.fabIconRes ?: R.drawable.logo),
                    contentDescription = "Open chat",
                    modifier = Modifier.padding(8.dp),
                    contentScale = ContentScale.Fit,
                )
            }
        }

        // ── Bottom Sheet ───────────────────────────────────────────────────────

        if (isChatOpen) {
            // The sheet's dismiss and the web view's panel close and background tap just clear
            // isChatOpen, which removes the sheet and lets the button show again. The transparent
            // container and zero insets let the rounded inner Box define the visible shape.
            ModalBottomSheet(
                onDismissRequest = { isChatOpen = false },
                sheetState = sheetState,
                shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
                containerColor = Color.Transparent,
                dragHandle = null,
                contentWindowInsets = { WindowInsets(0) },
            ) {
                // Clipped with the same top corners as the sheet shape, because the container is
                // transparent and the web view would otherwise draw square corners.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(0.9f)
                        .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // isOpen is fixed to true because this call is composed only while the sheet
                    // is open.
                    LiveChatWebView(
                        config              = config,
                        isOpen              = true,
                        onFullscreenChanged = {},
                        onPanelOpened       = {},
                        onPanelClosed       = { isChatOpen = false },
                        onBackgroundTapped  = { isChatOpen = false },
                        modifier            = Modifier.fillMaxSize(),
                    )
                }
            }
        }
    }
}

// ── Restore Tab ────────────────────────────────────────────────────────────────
//
//  ┌──────┐──  FAB hidden at right edge
//  │      │
//  │   ‹  │  ← chevron at the hidden FAB's height (fully tappable)
//  │      │
//  └──────┘
//
// The tab is 7.5% of the screen width and height and is centered on the
// FAB's last centerY. Tapping it brings the button back.

@Composable
internal fun RestoreTab(
    onRight: Boolean,
    centerY: Float,
    screenWidth: Float,
    screenHeight: Float,
    onRestore: () -> Unit,
    // The floating button controller passes handleRestoreTabGesture instead of this tab's own.
    gesture: suspend AwaitPointerEventScope.() -> Unit = {
        val down = awaitFirstDown()
        // Consuming the down keeps other handlers from also reacting to this
        // press.
        down.consume()
        var dragX = 0f
        while (true) {
            // Only the pointer that started the gesture is followed. If it is
            // missing from an event, the loop ends without restoring.
            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
            // Any release restores, even after sideways or outward movement,
            // because this branch does not look at dragX.
            if (!change.pressed) {
                // Released: a tap restores the FAB
                change.consume()
                onRestore()
                break
            }
            dragX += change.positionChange().x
            change.consume()
            // Swiping away from the hidden edge also restores the FAB
            val inward = if (onRight) -dragX else dragX
            if (inward > viewConfiguration.touchSlop) {
                onRestore()
                break
            }
        }
    },
) {
    val density = LocalDensity.current

    // Tab size is a fraction of the screen size
    val tabWidthPx  = screenWidth  * 0.075f
    // For example, on 1080×2000 px the tab is 81px wide and 150px tall.
    val tabHeightPx = screenHeight * 0.075f
    val tabWidth    = with(density) { tabWidthPx.toDp() }
    val tabHeight   = with(density) { tabHeightPx.toDp() }

    // Position: vertically centered on the hidden FAB's center
    val tabTopPx = centerY - tabHeightPx / 2f
    // If centerY is 1000 and the tab is 150px tall, the top sits at 925px, so the chevron lines up
    // with the hidden button's centre.
    val tabTop   = with(density) { tabTopPx.toDp() }

    // Corner radius: only the corners that point away from the screen edge are rounded
    val cornerR  = tabWidth * 0.4f
    // The rounded corners face the middle of the screen, and the side flush with the edge stays
    // square.
    val shape    = if (onRight) RoundedCornerShape(topStart = cornerR, bottomStart = cornerR)
                   else         RoundedCornerShape(topEnd   = cornerR, bottomEnd   = cornerR)

    // A full-size holder so the tab can be aligned to either side and offset down from the top.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier
                .align(if (onRight) Alignment.TopEnd else Alignment.TopStart)
                .offset(y = tabTop)
                .width(tabWidth)
                .height(tabHeight)
                .clip(shape)
                .background(BUTTON_COLOR)
                .pointerInput(Unit) { awaitEachGesture(gesture) },
            contentAlignment = Alignment.Center,
        ) {
            // The chevron points inward, away from the edge where the button is hidden.
            Icon(
                imageVector = if (onRight) Icons.AutoMirrored.Filled.ArrowLeft else Icons.AutoMirrored.Filled.ArrowRight,
                contentDescription = "Restore chat",
                modifier = Modifier.fillMaxSize(0.75f),
                tint     = Color.White,
            )
        }
    }
}

// ── Constants ──────────────────────────────────────────────────────────────────

private val BUTTON_SIZE      = 60.dp
/**
 * Compared against the button's centre, not its border, when deciding whether a drag ends at an
 * edge.
 */
internal val HIDE_THRESHOLD  = 40.dp
/**
 * Shared by the button and the restore tab so the tab reads as the hidden button.
 */
private val BUTTON_COLOR     = Color(0xFF363434)
