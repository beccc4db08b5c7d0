/*
 * Holds the screen metrics and shared button states as a pointer input handler, and runs
 * handleDragGesture once per gesture so that every press starts a new tap-or-drag decision. All
 * values are fixed when the handler is built, so new sizes or state holders need a new instance.
 */
package id.helios.livechat.compose

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DragGestureHandler(
    private val screenWidthPx: Float,
    private val draggingState: MutableState<Boolean>,
    private val positionState: MutableState<Offset>,
    private val buttonSizePx: Float,
    private val screenHeightPx: Float,
    private val hideThresholdPx: Float,
    private val hiddenOnRightState: MutableState<Boolean>,
    private val hideCenterYState: MutableState<Float>,
    private val isHiddenState: MutableState<Boolean>,
    private val chatOpenState: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // awaitEachGesture waits until every pointer lifts before looping, so one touch never
        // feeds two handleDragGesture runs.
        awaitEachGesture {
            handleDragGesture(
                    screenWidthPx,
                    draggingState,
                    positionState,
                    buttonSizePx,
                    screenHeightPx,
                    hideThresholdPx,
                    hiddenOnRightState,
                    hideCenterYState,
                    isHiddenState,
                    chatOpenState,
            )
        }
    }
}
