/*
 * Renders a troubleshooting text in which an annotated span acts as a copy button that copies a
 * sign-in link. A hover callback, a tap handler and the Text's layout callback cooperate through
 * shared mutable states. Each layout pass stores its TextLayoutResult, and both the hover and tap
 * paths map pointer positions to character offsets through it. Until the first layout is stored,
 * no position counts as over the button.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.ui.components.CopyToClipboardScope

import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.hoverable

// Checks whether the pointer position lies over the copy button part of the text.
private fun copyButtonHovered(
    layoutResult: TextLayoutResult?,
    troubleshootText: AnnotatedString,
    pointerInput: Offset,
): Boolean {
    // Before the text has been laid out there is no way to map a position to a character, so
    // nothing is treated as hovered.
    if (layoutResult == null) return false
    // The pointer position is turned into the nearest character index, which is then matched
    // against annotation ranges.
    val offset = layoutResult.getOffsetForPosition(pointerInput)
    // The check is true only when an annotation tagged "COPY-BUTTON" covers that single character,
    // for example a press on character 12 of a span annotated over 10..20.
    return troubleshootText
        .getStringAnnotations("COPY-BUTTON", offset, offset)
        .any()
}

// Copies the sign-in link when a press lands on the copy button part of the text.
private fun troubleshootClickHandler(
    troubleshootText: AnnotatedString,
    jba: JetBrainsAccountProvider,
    copyToClipboardScope: CopyToClipboardScope,
    layoutResultState: MutableState<TextLayoutResult?>,
) = PointerInputEventHandler {
    // Tap offsets are in the Text's own coordinates, the same space the layout result uses.
    detectTapGestures { offset ->
        if (copyButtonHovered(layoutResultState.value, troubleshootText, offset)) {
            // A new manual login is started on each tap over the button, and its result is what
            // gets copied.
            copyToClipboardScope.copy(jba.initiateLogin(manual = true))
        }
    }
}

internal class TroubleshootingCardContent(
    private val troubleshootText: AnnotatedString,
    private val linkHoverColor: Color,
    private val linkColor: Color,
    private val jba: JetBrainsAccountProvider,
    private val cursorState: MutableState<PointerIcon>,
    private val layoutResultState: MutableState<TextLayoutResult?>,
    private val colorState: MutableState<Color>,
    private val copyButtonEnabledState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(copyToClipboardScope: CopyToClipboardScope) {
        val modifier = Modifier
            .cursor(cursorState.value)
            .hoverable(
                onExit = remember {
                    { cursorState.value = PointerIcon.Default }
                },
                onMove = remember(troubleshootText, linkHoverColor, linkColor) {
                    { pointerInput: Offset ->
                        if (
                            copyButtonHovered(
                                layoutResult = layoutResultState.value,
                                troubleshootText = troubleshootText,
                                pointerInput = pointerInput
                            )
                        ) {
                            // Colour, cursor and enabled flag are always written together so they
                            // describe the same hover state.
                            colorState.value = linkHoverColor
                            cursorState.value = PointerIcon.Hand
                            copyButtonEnabledState.value = true
                        } else {
                            colorState.value = linkColor
                            cursorState.value = PointerIcon.Default
                            copyButtonEnabledState.value = false
                        }
                    }
                }
            )
            .pointerInput(
                troubleshootText.text,
                remember(troubleshootText, jba, copyToClipboardScope) {
                    // The handler is rebuilt when the text, provider or clipboard scope changes,
                    // and gesture detection is keyed on the text's characters.
                    troubleshootClickHandler(
                        troubleshootText,
                        jba,
                        copyToClipboardScope,
                        layoutResultState
                    )
                }
            )
        // Every layout result is written to the shared state that the hover and tap checks read.
        Text(
            text = troubleshootText,
            modifier = modifier,
            onTextLayout = remember {
                { layoutResultState.value = it }
            }
        )
    }

}
