/*
 * Renders a labelled, bordered text input whose visible height is fixed to a number of text lines,
 * with taller content scrolled behind a scrollbar. Colors come from the Material text field
 * defaults with palette overrides. Text, label and placeholder colors animate toward their
 * targets, while the border color is used as is. A single interaction source and a single scroll
 * state are created here and handed to both the inner input and its surroundings, so focus and
 * scrolling inside the input drive the label color, the border color and the scrollbar.
 */
package org.jetbrains.crystal

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.rememberTextFieldVerticalScrollState
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalScrollable
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Sizing constants in the library's unit scale; this function uses only the vertical padding and
 * the corner radius.
 */
val TextAreaHorizontalPadding = 1.unit
val TextAreaVerticalPadding = 0.75.unit
val TextAreaCornerRadius = 1.unit

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TextArea(
    state: TextFieldValue,
    modifier: Modifier = Modifier,
    inputModifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    placeholder: String? = null,
    isError: Boolean = false,
    textStyle: TextStyle = LocalTextStyle.current,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    lines: Int = 5,
    onValueChange: (TextFieldValue) -> Unit,
) {

    // Remembered so the same source persists across recompositions; the input reports focus into
    // it, and the label and border colors read from it.
    val interactionSource = remember { MutableInteractionSource() }

    val colors = TextFieldDefaults.textFieldColors(
        textColor = CrystalPalette.General.primaryText.current,
        unfocusedIndicatorColor = CrystalPalette.General.border.current,
        placeholderColor = CrystalPalette.General.tertiaryText.current
    )

    // Each change in enabled, error or focus state fades to the new color with fastTween instead
    // of switching at once.
    val textColor by animateColorAsState(colors.textColor(enabled).value, fastTween())

    val labelColor by animateColorAsState(colors.labelColor(enabled, isError, interactionSource).value, fastTween())
    val placeholderColor by animateColorAsState(colors.placeholderColor(enabled).value, fastTween())
    // Unlike the colors above, the border takes each new indicator color immediately, with no
    // animation.
    val borderColor by colors.indicatorColor(enabled, isError, interactionSource)


    val density = LocalDensity.current
    // For example, a line height of 20dp with the default 5 lines gives 100dp of text area before
    // padding.
    val lineHeightDp = with(density) { textStyle.lineHeight.toDp() }
    // Visible height: the requested number of lines plus vertical padding on both sides
    val scrollableContainerHeight = lineHeightDp * lines + TextAreaVerticalPadding * 2
    // The input scrolls with this state and the adapter reads it, so the scrollbar follows the
    // field's own scrolling.
    val scrollState = rememberTextFieldVerticalScrollState()
    val scrollbarAdapter = rememberScrollbarAdapter(scrollState)

    VerticalZebra(
        spacing = 0.5.unit,
        modifier = modifier,
    ) {

        // With no label, the column holds only the bordered box.
        if (label != null) {
            Text(
                text = label,
                color = labelColor,
                style = textStyle
            )
        }

        // Insets the scrollbar by 0.25 unit horizontally and 1 unit vertically inside the border.
        val scrollPadding = PaddingValues(0.25.unit, 1.unit)

        VerticalScrollable(
            scrollbarAdapter = scrollbarAdapter,
            modifier = Modifier
                .border(1.dp, borderColor, RoundedCornerShape(TextAreaCornerRadius))
                .height(scrollableContainerHeight)
                .fillMaxWidth(),
            scrollbarPadding = scrollPadding,
            minScrollbarAlpha = 0.4f
        ) {

            // Arguments are positional, so their order must match TextAreaInput's parameter list.
            TextAreaInput(
                inputModifier,
                keyboardOptions,
                textStyle,
                state,
                onValueChange,
                enabled,
                readOnly,
                interactionSource,
                scrollState,
                textColor,
                borderColor,
                placeholder,
                placeholderColor
            )

        }
    }
}
