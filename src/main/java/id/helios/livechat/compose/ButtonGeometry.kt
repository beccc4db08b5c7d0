/*
 * The floating button's geometry in pixels for handleDragGesture. The position is the button's
 * top-left corner, so its centre adds half the size; clamp keeps the button fully inside the
 * screen, and a centre within the hide threshold of a side edge counts as near that edge.
 */
package id.helios.livechat.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal fun centerX(buttonSizePx: Float, positionState: MutableState<Offset>) =
    positionState.value.x + buttonSizePx / 2

internal fun centerY(buttonSizePx: Float, positionState: MutableState<Offset>) =
    positionState.value.y + buttonSizePx / 2

internal fun isNearEdge(
    hideThresholdPx: Float,
    screenWidthPx: Float,
    buttonSizePx: Float,
    positionState: MutableState<Offset>,
): Boolean {
    val cx = centerX(buttonSizePx, positionState)
    return cx < hideThresholdPx || cx > screenWidthPx - hideThresholdPx
}

internal fun clamp(screenWidthPx: Float, buttonSizePx: Float, screenHeightPx: Float, pos: Offset) =
    Offset(
        pos.x.coerceIn(0f, screenWidthPx - buttonSizePx),
        pos.y.coerceIn(0f, screenHeightPx - buttonSizePx),
    )
