package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import kotlin.time.Duration.Companion.milliseconds
import org.jetbrains.crystal.geometry.getUnit

private val PREVENT_DOUBLE_CLICK_TIMEOUT = 500.milliseconds
val DefaultItemVerticalPadding = getUnit(1)
private val DefaultItemHorizontalPadding = APP_HORIZONTAL_PADDING
val DefaultItemContentPadding = PaddingValues(DefaultItemHorizontalPadding, DefaultItemVerticalPadding)
/**
 * The order is start, top, end, bottom, so only the bottom differs from the default: 1.25 units
 * instead of 1.
 */
private val DefaultMiddleItemContentPadding = PaddingValues(DefaultItemHorizontalPadding, DefaultItemVerticalPadding, DefaultItemHorizontalPadding, getUnit(1.25))
val DefaultGatewayItemContentPadding = PaddingValues(getUnit(2), DefaultItemVerticalPadding, getUnit(0.5), DefaultItemVerticalPadding)
val AvailableToolItemPadding = PaddingValues(getUnit(2), DefaultItemVerticalPadding, getUnit(1), DefaultItemVerticalPadding)
val DefaultGatewayMiddleItemContentPadding = PaddingValues(getUnit(2), DefaultItemVerticalPadding, getUnit(0.5), getUnit(1.25))
private val ItemTitleIconSize = getUnit(1.5)

// Lays out the first child at a fixed square of the given size.
@Composable
fun Resizer(
    size: Dp,
    content: @Composable () -> Unit,
) {
    // Keyed on size so that a new size builds a new policy and remeasures; without the key the
    // first size would stay captured.
    val measurePolicy = remember(size) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints
            ): MeasureResult {
                // The incoming constraints are ignored, so the child is always exactly size by
                // size in pixels, even when the parent allows less.
                val childConstraints = Constraints.fixed(size.roundToPx(), size.roundToPx())
                // first() throws if content emits no child, and any children after the first are
                // never measured or placed.
                val placeable = measurables.first().measure(childConstraints)
                return layout(childConstraints.maxWidth, childConstraints.maxHeight) {
                    placeable.place(0, 0)
                }
            }
        }
    }

    Layout(
        content = content,
        measurePolicy = measurePolicy,
    )
}
