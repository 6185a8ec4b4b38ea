/*
 * Renders a vertical set of radio options from a list of items, each made of a custom-drawn
 * circle, the item's label content and an optional description underneath. RadioButtonGroup turns
 * each item into a call to the generic private RadioButton, which makes the whole row selectable
 * with the radio role and reports clicks back with that item's value. Selection is not stored
 * here: it is worked out from selectedValue on each composition, so the caller must feed the new
 * value back in. The circle itself is a second private RadioButton overload that draws a border
 * and two animated filled dots on a Canvas, and disabled options draw their content at half alpha.
 */
package org.jetbrains.crystal

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButtonColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun <T> RadioButtonGroup(
    items: List<RadioItem<T>>,
    selectedValue: T?,
    modifier: Modifier = Modifier,
    onCheckedChange: (T) -> Unit
) {
    // selectableGroup marks the column as one group of selectable children for accessibility.
    Column(
        modifier.selectableGroup(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment. Start
    ) {
        // Items are emitted in list order. An item is selected when its value equals
        // selectedValue, so duplicate values all show as selected, and a null selectedValue
        // selects only items whose value is also null.
        items.map {
            RadioButton(
                modifier = Modifier.padding(vertical = getUnit(.25)),
                value = it.value,
                selected = it.value == selectedValue,
                enabled = it.enabled,
                onClick = { value -> onCheckedChange(value) },
                description = it.description,
                content = it.content
            )
        }
    }
}

@Composable
private fun <T> RadioButton(
    value: T,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true,
    onClick: (T) -> Unit,
    description: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // Keyed by value so each option keeps its own composition state
    key(value) {
        Column (Modifier.padding(bottom = getUnit(1))) {
            // Remembered inside key(value), so each option keeps its own interaction source across
            // recompositions.
            val source = remember { MutableInteractionSource() }
            // The whole row, label included, is the click target and carries Role.RadioButton;
            // indication is null, so no ripple is drawn.
            Row (
                modifier.selectable(
                    selected = selected,
                    interactionSource = source,
                    indication = null,
                    enabled = enabled,
                    role = Role.RadioButton,
                    onClick = {
                        onClick(value)
                    }
                ).cursor(PointerIcon.Hand, enabled),
                horizontalArrangement = Arrangement.spacedBy(getUnit(1)),
                verticalAlignment = Alignment.Top
            ) {
                // The circle also handles clicks, but its semantics are cleared so accessibility
                // services see a single radio node per option, the row's, rather than two.
                alignedByBaseline (
                    content = {
                        RadioButton(
                            selected = selected,
                            onClick = {
                                onClick(value)
                            },
                            modifier = Modifier
                                .align(Alignment.Top)
                                .clearAndSetSemantics {}
                                .then(modifier),
                            enabled
                        )
                    }
                )
                // alignByBaseline lines this label row up with its siblings in the outer row by
                // first baseline.
                Row (
                    Modifier.alignByBaseline(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // A disabled option keeps its colors but draws its label at half alpha.
                    CompositionLocalProvider(LocalContentAlpha provides if (enabled) 1f else 0.5f) {
                        content()
                    }
                }
            }
            if (description != null) {
                Box(
                    contentAlignment = Alignment.TopStart,
                    modifier = Modifier.padding(start = getUnit(3))
                ) {
                    // An enabled description uses the palette's secondary text color, while a
                    // disabled one keeps the inherited color and is dimmed by alpha 0.5. The color
                    // is also copied into LocalTextStyle, so text that reads only the style still
                    // picks it up.
                    val contentColor = if (enabled) CrystalPalette.General.secondaryText.current else LocalContentColor.current
                    CompositionLocalProvider (
                        LocalContentColor provides contentColor,
                        LocalContentAlpha provides if (enabled) 1f else 0.5f,
                        LocalTextStyle provides MaterialTheme.typography.body2.copy(color = contentColor)
                    ) {
                        description()
                    }
                }
            }
        }
    }
}

/**
 * The outer dot is as large as the whole button, so a selected button is filled out to an 8dp
 * radius with a 3dp-radius inner dot on top.
 */
private val RadioButtonSize = 16.dp
private val RadioButtonOuterDotSize = RadioButtonSize
private val RadioButtonInnerDotSize = 6.dp
private val RadioStrokeWidth = 1.dp

@Composable
private fun RadioButton(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    colors: RadioButtonColors = RadioButtonDefaults.colors()
) {
    // When selected, the radius grows from 0 to 8dp over 100 ms; deselecting shrinks it back to 0.
    val outerDotRadius by animateDpAsState(
        targetValue = if (selected) RadioButtonOuterDotSize / 2 else 0.dp,
        animationSpec = tween(durationMillis = 100)
    )
    val innerDotRadius by animateDpAsState(
        targetValue = if (selected) RadioButtonInnerDotSize / 2 else 0.dp,
        animationSpec = tween(durationMillis = 100)
    )
    // The border always uses the unselected color for the current enabled state, while the fill
    // uses the selected one.
    val borderColor by colors.radioColor(enabled, false)
    val outerRadioColor by colors.radioColor(enabled, selected)
    val innerRadioColor = CrystalPalette.Grays.white100

    // Role is null so this selectable adds no second radio role. wrapContentSize then requiredSize
    // fixes the circle at 16dp, centered, whatever constraints arrive.
    val drawModifier = modifier
        .selectable(
            selected = selected,
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            role = null,
            onClick = onClick
        )
        .wrapContentSize(Alignment.Center)
        .requiredSize(RadioButtonSize)
    Canvas(drawModifier) {
        // Half the stroke is taken off the radius so the stroke stays within the 16dp bounds. For
        // example, at density 2, 16dp is 32px and a 2px stroke gives a radius of 15px, whose outer
        // edge reaches exactly 16px.
        val strokePx = RadioStrokeWidth.toPx()
        drawCircle(
            borderColor,
            radius = RadioButtonSize.toPx() / 2 - strokePx / 2,
            style = Stroke(strokePx)
        )
        // A dot is skipped once its animated radius reaches 0. Drawing order is border, then outer
        // fill, then the white inner dot on top.
        if (outerDotRadius > 0.dp) {
            drawCircle(
                outerRadioColor,
                outerDotRadius.toPx(),
                style = Fill
            )
        }
        if (innerDotRadius > 0.dp) {
            drawCircle(
                innerRadioColor,
                innerDotRadius.toPx(),
                style = Fill
            )
        }
    }
}
