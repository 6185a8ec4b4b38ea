/*
 * Shows a boolean setting as a toggle next to a label inside a Field, with an optional description
 * below. The string overload wraps its text in Text composables and hands off to the slot
 * overload. No state is kept here: both the toggle and a label click report a new value through
 * onChange, and the caller must pass it back as value.
 */
package com.jetbrains.toolbox.ui.components.form

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import org.jetbrains.crystal.Toggle
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.alignedByBaseline

@Composable
fun BooleanPreference(
    text: String,
    description: String? = null,
    value: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    toggleModifier: Modifier = Modifier,
    paddings: PaddingValues = DefaultFieldPaddings
) {
    // enabled is not passed on, so it keeps its default of true. A null description stays null, so
    // Field gets no description slot.
    BooleanPreference(
        value = value,
        onChange = onChange,
        modifier = modifier,
        toggleModifier = toggleModifier,
        paddings = paddings,
        label = {
            Text(text, it)
        },
        description = description?.let { { Text(it) } }
    )
}

@Composable
fun BooleanPreference(
    value: Boolean,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    toggleModifier: Modifier = Modifier,
    paddings: PaddingValues = DefaultFieldPaddings,
    label: @Composable (Modifier) -> Unit,
    description: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // The interaction source is remembered, so the label's clickable keeps the same source across
    // recompositions.
    val mutableInteractionSource = remember { MutableInteractionSource() }
    Field(
        modifier,
        paddings,
        description = description?.let {
            {
                // The description is wrapped in a column indented at the start by 4.unit.
                Column(
                    modifier = Modifier.padding(start = 4.unit),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    description()
                }
            }
        }
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Clicking the label toggles the value while the preference is enabled
            val contentModifier = if (enabled) Modifier.clickable(
                interactionSource = mutableInteractionSource,
                indication = null,
                onClick = { onChange(!value) },
            ).pointerHoverIcon(PointerIcon.Hand) else Modifier

            // This shadows the outer modifier parameter, which has already gone to Field. When
            // disabled, the label gets only baseline alignment and no click handling.
            val modifier = contentModifier.alignByBaseline()
            alignedByBaseline {
                // The toggle gets onChange directly, so it reports the value itself. The label
                // instead sends !value.
                Toggle(value, onChange, toggleModifier, enabled)
            }
            Spacer(modifier = Modifier.width(1.unit))
            // The label composable must apply this modifier to receive clicks and baseline
            // alignment.
            label(modifier)
        }
    }
}
