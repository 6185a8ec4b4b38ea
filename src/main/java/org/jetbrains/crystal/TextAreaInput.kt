/*
 * Builds the editable body of a text area on Compose's BasicTextField and leaves all state with
 * the caller. The value and its change callback, the interaction source that drives focus styling,
 * and the scroll state shared with the area's scrollbar all come in as parameters. The function
 * adds only colours, padding and the placeholder drawn behind the text.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.TextFieldScrollState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue

/**
 * The multi-line field inside [TextArea]: it scrolls with [scrollState], so the area's scrollbar
 * follows it, and shows [placeholder] while the text is empty. The caret takes the border colour,
 * which follows focus.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TextAreaInput(
    modifier: Modifier,
    keyboardOptions: KeyboardOptions,
    textStyle: TextStyle,
    state: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    enabled: Boolean,
    readOnly: Boolean,
    interactionSource: MutableInteractionSource,
    scrollState: TextFieldScrollState,
    textColor: Color,
    borderColor: Color,
    placeholder: String?,
    placeholderColor: Color,
) {
    // textStyle is copied with textColor, so the given colour wins over any colour already in the
    // style. singleLine = false keeps line breaks in the value.
    BasicTextField(
        value = state,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle.copy(color = textColor),
        keyboardOptions = keyboardOptions,
        singleLine = false,
        interactionSource = interactionSource,
        cursorBrush = SolidColor(borderColor),
        decorationBox = { innerTextField ->
            Box(Modifier.padding(horizontal = TextAreaHorizontalPadding, vertical = TextAreaVerticalPadding)) {
                // The placeholder is drawn before innerTextField in the same Box, so the field
                // paints over it. It shows only while the value is empty and disappears with the
                // first character.
                if (state.text.isEmpty() && placeholder != null) {
                    Text(placeholder, color = placeholderColor, style = textStyle)
                }
                // The padding Box around this call is what insets both the text and the caret from
                // the area's border.
                innerTextField()
            }
        },
        scrollState = scrollState,
    )
}
