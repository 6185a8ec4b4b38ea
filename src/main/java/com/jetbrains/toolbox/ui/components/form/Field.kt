/*
 * Lays out a form field as a vertical column: an optional label row, a control row that holds the
 * input with optional leading and trailing actions, and an optional description in secondary text.
 * Field keeps a hover flag and passes it to the control row, so the leading action fades in only
 * while the pointer is over the field. The horizontal paddings are resolved once against the
 * layout direction and handed to each section, so the label, input and description share the same
 * start edge. The vertical paddings apply to the column as a whole.
 */
package com.jetbrains.toolbox.ui.components.form

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Default outer insets for Field: the horizontal value becomes the start and end inset of every
 * section, and the vertical value pads the top and bottom of the column.
 */
val DefaultFieldPaddings = PaddingValues(
        horizontal = 1.5.unit,
        vertical = 1.25.unit
)

/**
 * Spacing used between the label and the control by default, above the description, and between
 * description entries.
 */
val ENTRY_VERTICAL_PADDING = 0.75.unit

@Composable
fun Field(
        modifier: Modifier = Modifier,
        paddings: PaddingValues = DefaultFieldPaddings,
        labelDelimiter: Dp = ENTRY_VERTICAL_PADDING,
        label: (@Composable RowScope.() -> Unit)? = null,
        leadingAction: (@Composable () -> Unit)? = null,
        trailingAction: (@Composable () -> Unit)? = null,
        controlVerticalAlignment: Alignment.Vertical = Alignment.CenterVertically,
        descriptionModifier: Modifier = Modifier,
        description: (@Composable ColumnScope.() -> Unit)? = null,
        input: @Composable RowScope.() -> Unit
) {

    // Stays false when there is no leading action, because no hover handlers are attached in that
    // case.
    var controlHover by remember { mutableStateOf(false) }

    // The leading action is only shown while the field is hovered
    val fieldModifier = modifier
            .padding(top = paddings.calculateTopPadding(), bottom = paddings.calculateBottomPadding())
            .fillMaxWidth()
            .let {
                // The handlers sit on the whole column, so hovering over the label or the
                // description also reveals the action.
                if (leadingAction != null) it.hoverable(
                        onEnter = { controlHover = true },
                        onExit = { controlHover = false }
                ) else it
            }

    // Start and end are resolved for the current layout direction, so in right-to-left layouts
    // they map to the right and left edges. The fixed values are then passed down as explicit
    // insets.
    val startPadding = paddings.calculateStartPadding(LocalLayoutDirection.current)
    val endPadding = paddings.calculateEndPadding(LocalLayoutDirection.current)

    Column(modifier = fieldModifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

        // The label has no top inset. Its bottom inset, labelDelimiter, is the gap above the
        // control.
        if (label != null) {
            FieldLabel(
                    paddings = PaddingValues(
                            start = startPadding, top = 0.dp, end = endPadding, bottom = labelDelimiter
                    ),
                    content = label
            )
        }

        FieldControl(
                paddings = PaddingValues(
                        start = startPadding, top = 0.dp, end = endPadding, bottom = 0.dp
                ),
                leadingActionVisible = controlHover,
                leadingAction = leadingAction,
                trailingAction = trailingAction,
                verticalAlignment = controlVerticalAlignment,
                input = input
        )

        // The description ends a fixed 8 units from the edge rather than at endPadding. Its
        // padding is added to the end of whatever modifier the caller passed.
        if (description != null) {
            FieldDescription(
                    modifier = descriptionModifier.padding(
                            PaddingValues(
                                    start = startPadding, top = ENTRY_VERTICAL_PADDING, end = 8.unit, bottom = 0.dp
                            )
                    ),
                    description = description
            )
        }
    }
}

@Composable
private fun FieldLabel(
        paddings: PaddingValues,
        content: @Composable RowScope.() -> Unit
) {
    Row(
            modifier = Modifier.padding(paddings),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
            content = content
    )
}

@Composable
private fun FieldControl(
        paddings: PaddingValues,
        leadingActionVisible: Boolean,
        leadingAction: (@Composable () -> Unit)? = null,
        trailingAction: (@Composable () -> Unit)? = null,
        verticalAlignment: Alignment.Vertical = Alignment.CenterVertically,
        input: @Composable RowScope.() -> Unit
) {


    // Resolved again here because the children receive start and end as separate values.
    val startPadding = paddings.calculateStartPadding(LocalLayoutDirection.current)
    val endPadding = paddings.calculateEndPadding(LocalLayoutDirection.current)

    Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = verticalAlignment) {
        if (leadingAction != null) {
            // The leading slot is exactly startPadding wide, and the input row drops its own start
            // inset when the slot exists. The input therefore begins at the same x position
            // whether the action is faded in or not: with default paddings that is 1.5 units in
            // both cases.
            Row(
                    modifier = Modifier.width(startPadding),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
            ) {
                FastFadeInOut(
                        visible = leadingActionVisible
                ) {
                    leadingAction()
                }
            }
        }

        // When a trailing action exists, the end inset becomes a 1.5-unit gap before it, and the
        // trailing row supplies the real endPadding.
        Row(
                modifier = Modifier.padding(
                        start = if (leadingAction == null) startPadding else 0.unit,
                        end = if (trailingAction == null) endPadding else 1.5.unit
                ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
                content = input
        )

        if (trailingAction != null) {
            // Carries the field's end inset, so the trailing action lines up with the label's end
            // edge.
            Row(
                    modifier = Modifier.padding(end = endPadding),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
            ) {
                trailingAction()
            }
        }

    }
}

@Composable
private fun FieldDescription(
        modifier: Modifier = Modifier,
        description: @Composable ColumnScope.() -> Unit
) {
    // Description content inherits the secondary text colour and body2 typography, and its entries
    // are stacked with ENTRY_VERTICAL_PADDING between them.
    WithContentColor(CrystalPalette.General.secondaryText, LocalTextStyle provides MaterialTheme.typography.body2) {
        VerticalZebra(spacing = ENTRY_VERTICAL_PADDING, modifier = modifier) {
            description()
        }
    }
}
