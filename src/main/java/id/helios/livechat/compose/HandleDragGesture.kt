/*
 * Follows one pointer from press to release and tells a tap from a drag by the size of its net
 * movement compared with the touch slop. During a drag, each frame's delta moves positionState
 * through clamp, and draggingState stays true until release. On release, a tap sets chatOpenState.
 * A drag that ends where isNearEdge holds first records the hide side and vertical centre, then
 * sets isHiddenState.
 */
package id.helios.livechat.compose

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Manages the free-floating FAB.
 * Gesture within touch slop (tap)  → opens the chat.
 * Gesture beyond touch slop (drag)  → repositions the button; release near an edge → auto-hide.
 */
internal suspend fun AwaitPointerEventScope.handleDragGesture(
    screenWidthPx: Float,
    draggingState: MutableState<Boolean>,
    positionState: MutableState<Offset>,
    buttonSizePx: Float,
    screenHeightPx: Float,
    hideThresholdPx: Float,
    hiddenOnRightState: MutableState<Boolean>,
    hideCenterYState: MutableState<Float>,
    isHiddenState: MutableState<Boolean>,
    chatOpenState: MutableState<Boolean>,
) {
    val down = awaitFirstDown()
    down.consume()
    var accumulated = Offset.Zero
    var isDragging = false

    while (true) {
        val event = awaitPointerEvent()
        // Only the pointer that started the gesture is followed; if it is gone or lifted, the loop
        // ends.
        val change = event.changes.firstOrNull { it.id == down.id }
        if (change == null || !change.pressed) break
        // The per-event delta moves the button, while accumulated keeps the net offset from the
        // press for the slop test.
        val delta = change.position - change.previousPosition
        accumulated += delta
        // Movement before the slop is crossed is never applied, so the button trails the finger by
        // up to the slop distance.
        if (!isDragging && accumulated.getDistance() > viewConfiguration.touchSlop) {
            isDragging = true
            draggingState.value = true
        }
        if (isDragging) {
            change.consume()
            positionState.value =
                    clamp(
                            screenWidthPx,
                            buttonSizePx,
                            screenHeightPx,
                            positionState.value + delta,
                    )
        }
    }

    if (isDragging) {
        if (isNearEdge(hideThresholdPx, screenWidthPx, buttonSizePx, positionState)) {
            // The side is taken from the button centre, for example a centre of 900 on a 1080 px
            // screen is at least 540, so it hides on the right.
            hiddenOnRightState.value = centerX(buttonSizePx, positionState) >= screenWidthPx / 2
            hideCenterYState.value = centerY(buttonSizePx, positionState)
            isHiddenState.value = true
        }
        // draggingState is cleared only after the hide states are set, so they are already current
        // when it changes.
        draggingState.value = false
    } else {
        chatOpenState.value = true
    }
}
