/*
 * Turns a composable into a draggable item of a reorderable list. Drag gestures go to a
 * ReorderingContext that the modifier reads from ancestor modifier locals. While the item is
 * dragged, its window position becomes a per-frame auto-scroll amount for a ScrollableContext. On
 * drop, a short alpha animation runs, and its finish listener clears the dragged flag and ends the
 * reordering. The state object itself is chained as the last modifier.
 */
package org.jetbrains.crystal.dragAndDrop

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.modifier.modifierLocalConsumer
import androidx.compose.ui.unit.center
import androidx.compose.ui.unit.toOffset
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.launch
import org.jetbrains.crystal.layout.ModifierLocalScrollableContext
import org.jetbrains.crystal.layout.ScrollableContext
import org.jetbrains.crystal.theme.CrystalPalette

fun Modifier.reorderableTarget(): Modifier = composed {
    var scrollableContext by remember { mutableStateOf<ScrollableContext?>(null) }
    var reorderingContext by remember { mutableStateOf<ReorderingContext?>(null) }
    var state: ReorderableTargetStateImpl by remember {
        mutableStateOf(
            ReorderableTargetStateImpl(
                isDragged = false,
                hasFocus = false,
            )
        )
    }
    // Written by the onGloballyPositioned callback while dragged; any nonzero value keeps the
    // scroll loop below running.
    var scrollAmount by remember { mutableStateOf(0f) }

    var isDropped by remember { mutableStateOf(false) }
    // Dropping flips the target to 0.99, a barely visible change, so a 40 ms animation runs and
    // its finishedListener performs the drop cleanup.
    val targetAlpha = if (isDropped) 0.99f else 1f
    val alphaAnimation = tween<Float>(40, easing = LinearEasing)
    val alpha: Float by animateFloatAsState(
        targetValue = targetAlpha,
        animationSpec = alphaAnimation,
        finishedListener = {
            if (isDropped) {
                // Resetting isDropped sends the alpha back to 1; when that animation finishes, the
                // listener does nothing because isDropped is false.
                state = state.copy(isDragged = false)
                reorderingContext?.end()
                isDropped = false
            }
        }
    )

    // Any change to a key restarts the effect with the new scrollAmount. Each frame scrolls by
    // that amount and reports the consumed scroll to the context as a vertical drag, so the item
    // follows the moving content.
    LaunchedEffect(scrollAmount, reorderingContext?.enabled, state.isDragged) {
        while (scrollAmount != 0f) {
            // Stops when reordering is disabled, there is no context, or the item is no longer
            // dragged.
            if (reorderingContext?.let { it.enabled && state.isDragged } != true) break
            withFrameNanos {
                launch {
                    scrollableContext?.let {
                        val scrollConsumed = it.scrollBy(scrollAmount)
                        reorderingContext?.drag(Offset(0f, scrollConsumed))
                    }
                }
            }
        }
    }
    // Both contexts stay null without an ancestor provider, and then dragging and scrolling do
    // nothing.
    this.modifierLocalConsumer {
        scrollableContext = ModifierLocalScrollableContext.current
        reorderingContext = ModifierLocalReorderingContext.current
    }.onFocusChanged {
        // Counts as focused when this node or any descendant holds focus.
        state = state.copy(hasFocus = it.isFocused || it.hasFocus)
    }
        .then(if (reorderingContext?.enabled == true) Modifier.pointerInput(Unit) {
            // A drag end only flags the drop; the state reset and end() wait for the alpha
            // animation.
            detectDragGestures(
                onDragStart = { down ->
                    state = state.copy(isDragged = true)
                    reorderingContext?.start(down)
                },
                onDragEnd = {
                    isDropped = true
                },
                onDrag = { change, dragAmount ->
                    change.consume()
                    reorderingContext?.drag(dragAmount)
                },
            )
        } else {
            Modifier
        }).then(if (state.isDragged) Modifier.onGloballyPositioned {
            // The centre in window coordinates, which scrollAmount maps into the scrollable's own
            // space.
            val dragTargetCenter = it.positionInWindow() + it.size.center.toOffset()
            scrollAmount = scrollableContext?.let { scrollableContext ->
                val dragDirection = reorderingContext?.dragDirection ?: DragDirection.None
                scrollableContext.scrollAmount(dragTargetCenter, dragDirection)
            } ?: 0f
        }.then(Modifier.alpha(alpha))
            .then(Modifier.background(CrystalPalette.General.windowBackground.current))
        else Modifier)
        .then(state)
}

// Scroll speed while the dragged target is within the top or bottom third of the scrollable area,
// growing the deeper it goes into that third.
private fun ScrollableContext.scrollAmount(
    dragTargetCenter: Offset,
    dragDirection: DragDirection
): Float {
    if (dragDirection == DragDirection.None) {
        return 0f
    }

    // With a height of 300, each area is 100. Moving up at y = 25 gives (100 - 25) * 100 / 100 =
    // 75, so the result is -12.5.
    val scrollAreaSize = size.height / 3
    // Divides the 0–100 percentage, so the fastest scroll is about 16.7 pixels per frame.
    val pixelConversionRatio = 6
    val positionInScrollable = positionInScrollable(dragTargetCenter)
    return when {
        // A y above the top edge is clamped to 0, giving the full rate of 100.
        positionInScrollable.y <= scrollAreaSize && dragDirection == DragDirection.Up -> {
            val penetrationRate =
                (scrollAreaSize - max(0f, positionInScrollable.y)) * 100 / scrollAreaSize
            -penetrationRate / pixelConversionRatio
        }
        // Moving down at y = 275 with a height of 300 gives (275 - 200) * 100 / 100 = 75, so the
        // result is 12.5.
        positionInScrollable.y >= size.height - scrollAreaSize && dragDirection == DragDirection.Down -> {
            val penetrationRate =
                (min(
                    size.height,
                    positionInScrollable.y
                ) - (size.height - scrollAreaSize)) * 100 / scrollAreaSize
            penetrationRate / pixelConversionRatio
        }
        else -> 0f
    }
}
