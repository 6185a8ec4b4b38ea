/*
 * Builds a vertical scrolling column with an overlaid scrollbar. ScrollableColumn either lays out
 * a plain padded Column when scrolling is off, or places a scrolling Column inside
 * VerticalScrollable, which stacks a scrollbar at the top-end of a Box over the content. While
 * scrolling, the outer box's size and window position are written into a shared context exposed as
 * a modifier local. The scroll state and root bounds are also given to descendants as composition
 * locals. Scrollbar visibility is either forced on or switched by the two callbacks given to
 * hoverable.
 */
package org.jetbrains.crystal.layout

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.modifier.ProvidableModifierLocal
import androidx.compose.ui.modifier.modifierLocalOf
import androidx.compose.ui.modifier.modifierLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.toSize
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit

/**
 * Defaults to null, so a reader outside any scrolling ScrollableColumn gets no context.
 */
val ModifierLocalScrollableContext: ProvidableModifierLocal<ScrollableContext?> = modifierLocalOf { null }

val LocalVerticalScrollableState: ProvidableCompositionLocal<ScrollState?> = compositionLocalOf { null }
/**
 * Rect.Zero is what descendants see outside a scrolling column, and also before its first layout
 * pass.
 */
val LocalVerticalScrollableRect: ProvidableCompositionLocal<Rect> = compositionLocalOf { Rect.Zero }

val defaultScrollablePadding: PaddingValues = PaddingValues(horizontal = 1.unit, vertical = 1.unit)
/**
 * The property's JVM getter already has the signature getDefaultScrollablePadding(), so this
 * function needs a different JVM name to avoid a clash.
 */
@JvmName("defaultScrollablePaddingOf")
fun getDefaultScrollablePadding(): PaddingValues = defaultScrollablePadding

@Composable
fun ScrollableColumn(
    modifier: Modifier = Modifier,
    padding: PaddingValues = defaultScrollablePadding,
    contentModifier: Modifier = Modifier,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    scrollbarPadding: PaddingValues = DefaultScrollbarPadding,
    scrollState: ScrollState = rememberScrollState(),
    scrollingEnabled: Boolean = true,
    scrollbarAlwaysVisible: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    // With scrolling off, all four padding sides go on the outer modifier, and no context, scroll
    // state locals or scrollbar are created.
    if (!scrollingEnabled) {
        Column(
            modifier = modifier.padding(padding).fillMaxSize(),
            verticalArrangement = verticalArrangement,
            horizontalAlignment = Alignment.Start
        ) {
            content()
        }
    } else {
        // Keyed on scrollState, so passing a new state builds a fresh context. Size and position
        // stay empty until the first positioning callback fills them.
        val context = remember(scrollState) {
            ScrollableContextImpl(
                size = Size.Zero,
                positionInWindow = Offset.Unspecified,
                scrollState
            )
        }
        val rectState = remember {
            mutableStateOf(Rect.Zero)
        }
        val adapter = rememberScrollbarAdapter(scrollState)
        // Remembered per context so onGloballyPositioned gets the same lambda on every
        // recomposition. It records the bounds of the Box built by VerticalScrollable, because the
        // modifier is handed to that Box.
        val onPositioned = remember(context) {
            { coordinates: LayoutCoordinates ->
                rectState.value = coordinates.boundsInRoot()
                context.size = coordinates.size.toSize()
                context.positionInWindow = coordinates.positionInWindow()
            }
        }
        // The provider always hands back the same context object, so readers see later size and
        // position writes without a new provider.
        val local = remember(context) { { context } }
        VerticalScrollable(
            scrollbarAdapter = adapter,
            modifier = modifier.onGloballyPositioned(onPositioned).modifierLocalProvider(ModifierLocalScrollableContext, local),
            scrollbarPadding = scrollbarPadding,
            scrollbarAlwaysVisible = scrollbarAlwaysVisible
        ) {
            val layoutDirection = LocalLayoutDirection.current
            // Only start and end padding are applied here, and before verticalScroll, so they stay
            // outside the scrolling area. Top and bottom padding become spacers below so they
            // scroll with the content; with the default padding, one unit of space comes before
            // the first child and after the last.
            Column(
                modifier =
                    contentModifier
                        .padding(
                            start = padding.calculateStartPadding(layoutDirection),
                            end = padding.calculateEndPadding(layoutDirection)
                        )
                        .verticalScroll(scrollState),
                verticalArrangement = verticalArrangement,
                horizontalAlignment = Alignment.Start
            ) {
                // Reading rectState.value here makes this scope recompose whenever the measured
                // bounds change.
                CompositionLocalProvider(
                    LocalVerticalScrollableState provides scrollState,
                    LocalVerticalScrollableRect provides rectState.value
                ) {
                    Spacer(Modifier.height(padding.calculateTopPadding()))
                    content()
                    Spacer(Modifier.height(padding.calculateBottomPadding()))
                }
            }
        }
    }
}

@Composable
fun VerticalScrollable(
    scrollbarAdapter: ScrollbarAdapter,
    modifier: Modifier = Modifier,
    scrollbarPadding: PaddingValues = DefaultScrollbarPadding,
    scrollbarAlwaysVisible: Boolean = false,
    minScrollbarAlpha: Float = 0f,
    content: @Composable () -> Unit,
) {
    // Keyed on the flag, so toggling scrollbarAlwaysVisible resets visibility to the new value.
    val scrollBarVisibleState = remember(scrollbarAlwaysVisible) { mutableStateOf(scrollbarAlwaysVisible) }
    // The hover modifier goes before the caller's modifier, so it wraps everything the caller
    // adds.
    val actualModifier = (
        if (scrollbarAlwaysVisible) Modifier
        else {
            Modifier.hoverable(
                remember(scrollBarVisibleState) { { scrollBarVisibleState.value = true } },
                remember(scrollBarVisibleState) { { scrollBarVisibleState.value = false } }
            )
        }
    ).then(modifier)
    // propagateMinConstraints is false, so the scrollbar is not stretched to the Box's minimum
    // size.
    Box(
        modifier = actualModifier,
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = false
    ) {
        content()
        // Drawn after content, so it sits above it at the top-end corner.
        VerticalScrollbar(
            visible = scrollBarVisibleState.value,
            scrollbarAdapter = scrollbarAdapter,
            modifier = Modifier.align(Alignment.TopEnd),
            minAlpha = minScrollbarAlpha,
            paddings = scrollbarPadding
        )
    }
}
