/*
 * Sums the horizontal movement of the first pointer until release, then calls onRestore for a
 * near-still tap or a swipe of more than 30 px toward screen centre.
 */
package id.helios.livechat.compose

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs

/**
 * Tap OR a swipe-IN (away from the edge the button is hidden on) restores the button.
 */
internal suspend fun AwaitPointerEventScope.handleRestoreTabGesture(
    onRight: Boolean,
    onRestore: () -> Unit,
) {
    val down = awaitFirstDown()
    down.consume()
    var totalX = 0f
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id }
        if (change == null || !change.pressed) break
        totalX += change.position.x - change.previousPosition.x
    }
    // With onRight true, a total of -45 counts as a swipe-in, but +45 does not.
    val isSwipeIn = (onRight && totalX < -30f) || (!onRight && totalX > 30f)
    // Other movement, whether outward or between the slop and 30 px, restores nothing.
    if (isSwipeIn || abs(totalX) < viewConfiguration.touchSlop) {
        onRestore()
    }
}
