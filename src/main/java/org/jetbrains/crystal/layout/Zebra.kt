package org.jetbrains.crystal.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import org.jetbrains.crystal.geometry.unit

/**
 * A column whose children are separated by [spacing], like the stripes of a zebra.
 */
@Composable
fun VerticalZebra(
    spacing: Dp,
    modifier: Modifier = Modifier,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier, Arrangement.spacedBy(spacing), horizontalAlignment, content)
}

/**
 * A row whose children are separated by [spacing].
 */
@Composable
fun HorizontalZebra(
    spacing: Dp,
    modifier: Modifier = Modifier,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    content: @Composable RowScope.() -> Unit,
) {
    Row(modifier, Arrangement.spacedBy(spacing), verticalAlignment, content)
}

/**
 * Lets content without text (an icon, a toggle, a button) take part in a row's baseline alignment:
 * content that has a baseline keeps it; otherwise its middle is put where the middle of a line of
 * [textStyle] would be, so it sits centred on the first line of the text beside it. Several children
 * stand side by side, [spacing] apart (the zebras' usual 1 unit), each given the width the ones
 * before it left, and are aligned as one.
 */
@Composable
fun RowScope.alignedByBaseline(
    modifier: Modifier = Modifier,
    textStyle: TextStyle = LocalTextStyle.current,
    spacing: Dp = 1.unit,
    content: @Composable () -> Unit,
) {
    Layout(content, modifier.alignByBaseline()) { measurables, constraints ->
        val gap = spacing.roundToPx()
        var left = constraints.maxWidth
        val placeables = measurables.map { m ->
            m.measure(constraints.copy(minWidth = 0, minHeight = 0, maxWidth = left.coerceAtLeast(0)))
                .also { if (left != Constraints.Infinity) left -= it.width + gap }
        }
        val width = placeables.sumOf { it.width } + gap * (placeables.size - 1).coerceAtLeast(0)
        val height = placeables.maxOfOrNull { it.height } ?: 0
        val own = placeables.singleOrNull()?.get(FirstBaseline)?.takeIf { it != AlignmentLine.Unspecified }
        // Distance from the middle of a line to its baseline: about a third of the font size.
        val fontSize = (if (textStyle.fontSize.isSpecified) textStyle.fontSize else 13.sp).toPx()
        val baseline = own ?: (height / 2f + fontSize * 0.35f).roundToInt()
        layout(width, height, mapOf(FirstBaseline to baseline, LastBaseline to baseline)) {
            // Several children stand side by side, as in the row around them, each centred vertically.
            var x = 0
            placeables.forEach { it.place(x, (height - it.height) / 2); x += it.width + gap }
        }
    }
}
