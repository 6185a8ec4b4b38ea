/*
 * Provides modifiers that scroll an element into view and flash a fading background behind it,
 * plus one that applies both only to the element whose id matches the HighlightedElement from
 * LocalHighlightedElement. land records the element's own size at its first layout and then asks
 * the enclosing scrollable area to show that rect. highlight starts at the full colour and fades
 * to transparent. highlightable captures the shared enabled flag once and then sets it to false,
 * so elements that compose later with the same id see it cleared.
 */
package org.jetbrains.crystal.animations

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.toSize
import kotlinx.coroutines.delay
import org.jetbrains.crystal.islandShape
import org.jetbrains.crystal.layout.LocalVerticalScrollableRect
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

/**
 * Works only for elements of vertically scrollable pages
 */
fun Modifier.land(enabled: Boolean) = composed {
    val bringIntoViewRequester = remember { BringIntoViewRequester() }

    // Starts as Rect.Zero and is replaced by the element's local size at its first layout, which
    // also restarts the effect below.
    var rect by remember { mutableStateOf(Rect.Zero) }
    val scrollableRect = LocalVerticalScrollableRect.current

    LaunchedEffect(enabled, rect) {
        if (!enabled) return@LaunchedEffect

        // A change of enabled or rect during this wait cancels it and starts a new one.
        delay(100)
        // Nothing scrolls when no scrollable rect is provided.
        scrollableRect?.let {
            // With a scrollable top of 120, a local rect spanning 0 to 40 becomes -120 to -80.
            val translatedRect = rect.translate(Offset(0f, -it.top))
            bringIntoViewRequester.bringIntoView(translatedRect)
        }
    }

    // Remember the element's own size once, on its first layout
    bringIntoViewRequester(bringIntoViewRequester).onGloballyPositioned {
        // An element measured at zero size leaves rect at Rect.Zero, so it is measured again on
        // the next layout.
        if (rect == Rect.Zero) {
            rect = it.size.toSize().toRect()
        }
    }
}

fun Modifier.highlight(
    enabled: Boolean,
    delayMillis: Int = 500,
    color: ThemeColor = DefaultHighlightColor,
    shape: Shape = DefaultHighlightShape,
) = composed {
    // False in the first composition and true once the producer runs, which moves the colour
    // target to transparent and starts the fade.
    val landedState by produceState(initialValue = false) {
        value = true
    }
    // With delayMillis 500, the colour holds for 500 ms and then fades linearly over 2 s; when
    // enabled is false it stays transparent.
    val backgroundColor = animateColorAsState(
        targetValue = if (enabled && !landedState) color.current else Color.Transparent,
        animationSpec = tween(
            durationMillis = 2_000,
            delayMillis = delayMillis,
            easing = LinearEasing,
        )
    )
    background(
        color = backgroundColor.value,
        shape = shape,
    )
}

val LocalHighlightedElement: ProvidableCompositionLocal<HighlightedElement> =
    compositionLocalOf { HighlightedElement(null, true) }

fun Modifier.highlightable(
    id: HighlightTarget,
    color: ThemeColor = DefaultHighlightColor,
    shape: Shape = DefaultHighlightShape,
) = composed {
    with(LocalHighlightedElement.current) {
        // Remembered at first composition so that clearing the flag below does not turn this
        // element's own effect off when it recomposes.
        val originalWantsToBeHighlighted = remember { enabled }

        if (this.id == id) {
            this.enabled = false

            this@composed
                .land(originalWantsToBeHighlighted)
                .highlight(originalWantsToBeHighlighted, color = color, shape = shape)
        } else {
            // Elements with other ids get the modifier back unchanged.
            this@composed
        }
    }
}

private val DefaultHighlightColor: ThemeColor = CrystalPalette.General.searchTextSelection
private val DefaultHighlightShape: RoundedCornerShape = islandShape
