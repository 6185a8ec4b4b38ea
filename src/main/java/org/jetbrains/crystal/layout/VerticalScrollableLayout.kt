package org.jetbrains.crystal.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.decorations.hoverable

/**
 * Default vertical scrollable layout with custom scrollbar
 *
 * Container with default scroll behaviour and custom scrollbar that is displayed on hover.
 *
 * @param modifier The modifier to be applied to the layout.
 * @param scrollbarMinAlpha Minimal alpha value of the scrollbar.
 * @param scrollbarPadding Scrollbar padding.
 * @param content The content placed in the scrollable column.
 * @see VerticalScrollbar
 */
@Composable
fun VerticalScrollableLayout(
    modifier: Modifier = Modifier,
    scrollbarMinAlpha: Float = 0.4f,
    scrollbarPadding: PaddingValues = PaddingValues(0.dp),
    content: @Composable () -> Unit
) {
    // One scroll state is shared by the Column and the scrollbar adapter, so the thumb follows the
    // column's scroll position.
    val scrollState = rememberScrollState()
    val adapter = rememberScrollbarAdapter(scrollState)

    // Set only by hover on the column.
    var isScrollbarVisible by remember { mutableStateOf(false) }

    Layout(
        content = {
            Column(
                modifier = Modifier
                    .hoverable(onEnter = { isScrollbarVisible = true }, onExit = { isScrollbarVisible = false })
                    .padding(end = DefaultScrollbarThickness)
                    .verticalScroll(scrollState)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                content = { content() }
            )
            VerticalScrollbar(
                visible = isScrollbarVisible,
                scrollbarAdapter = adapter,
                minAlpha = scrollbarMinAlpha,
                paddings = scrollbarPadding
            )
        },
        measurePolicy = remember {
            // The measurables follow the order of the content block: index 0 is the Column, index
            // 1 the scrollbar.
            MeasurePolicy { measurables, constraints ->
                val scrollableLayout = measurables[0].measure(constraints)
                // The scrollbar gets exactly the height of the scrollable content
                val verticalScrollBar = measurables[1].measure(Constraints.fixedHeight(scrollableLayout.height))

                // The layout takes only the column's size, so the scrollbar adds no width and is
                // drawn over the column's end padding.
                layout(scrollableLayout.width, scrollableLayout.height) {
                    scrollableLayout.place(0, 0)
                    // Placed against the right edge of the incoming constraints, not the column's
                    // measured width. For example, maxWidth 300 and scrollbar width 8 give x =
                    // 292.
                    verticalScrollBar.place(constraints.maxWidth - verticalScrollBar.width, 0)
                }
            }
        },
        modifier = modifier
    )
}
