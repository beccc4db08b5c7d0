/*
 * Places the floating button once the screen size is known, at the right edge inset by 16 dp and
 * centred vertically, and leaves any position already placed untouched.
 */
package id.helios.livechat.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

internal fun initializeButtonPosition(
    screenWidthPx: Float,
    screenHeightPx: Float,
    buttonSizePx: Float,
    density: Density,
    positionState: MutableState<Offset>,
) {
    // Zero or negative sizes mean layout is not measured yet, so placement waits for a later call.
    if (screenWidthPx <= 0f || screenHeightPx <= 0f) return
    // A negative x marks a position that has not been placed yet
    if (positionState.value.x < 0f) {
        positionState.value =
                Offset(
                        screenWidthPx - buttonSizePx - with(density) { 16.dp.toPx() },
                        (screenHeightPx - buttonSizePx) / 2f,
                )
    }
}
