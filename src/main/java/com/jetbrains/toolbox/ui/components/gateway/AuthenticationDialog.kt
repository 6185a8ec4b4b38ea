/*
 * Shows a dialog that asks for a secret, with a title, body text, a masked input field and an
 * error row that slides in and out. Everything depends on inputRequest. When it is null, the input
 * cannot be submitted and the dialog gets an animated border. When it is set, the primary button
 * passes the trimmed text and dismissal passes an empty string. A non-null error turns the border
 * red through a color animation. The error text is cached in local state so it can still be read
 * while the row collapses.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.DialogColors
import com.jetbrains.toolbox.ui.components.PasswordInput

import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.dialogCornerRadius
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun AuthenticationDialog(
    title: String, 
    body: String, 
    primaryButton: String, 
    dismissButton: String, 
    modifier: Modifier = Modifier, 
    error: String? = null, 
    inputRequest: ((String) -> Unit)? = null
) {
    // A null callback means the dialog is not yet accepting input, so submission stays disabled.
    val readyForInput = inputRequest != null
    val borderColor = if (error == null) {
        DialogColors.border
    } else {
        // Any non-null error, even an empty string, selects red.
        CrystalPalette.Statuses.red.current
    }
    // fastTween eases each change between the normal and red border colors instead of switching at
    // once.
    val animatedBorderColor = animateColorAsState(borderColor, fastTween()).value
    // The typed input is reset whenever the dialog shows a different prompt.
    var input by remember(title, body) { mutableStateOf(TextFieldValue("")) }
    // Keeps the last error text while the error row animates out.
    var cachedErrorMessage by remember { mutableStateOf(error ?: "") }
    // The animated border is only applied while no callback is set.
    val dialogModifier = if (readyForInput) {
        modifier
    } else {
        modifier.animatedBorder(dialogCornerRadius)
    }
    // Dismissing sends an empty string, so the callback receives both outcomes. Whitespace-only
    // input still enables the button, but it delivers an empty string after trimming.
    Dialog(
        primaryButton = primaryButton, 
        onPrimaryAction = { inputRequest?.invoke(input.text.trim()) }, 
        modifier = dialogModifier, 
        enabled = readyForInput && input.text.isNotEmpty(), 
        borderColor = animatedBorderColor, 
        dismissButton = dismissButton, 
        onDismissAction = { inputRequest?.invoke("") }
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(title)
            Spacer(modifier = Modifier.height(3.unit))
            SecondaryText(body)
            Spacer(modifier = Modifier.height(0.75.unit))
            // isError tracks the same null check as the border and the error row.
            PasswordInput(
                input, 
                Modifier.testTag(tag = AuthDialogTestTags.passwordInput), 
                0L, 
                { it -> 
                    input = it
                }, 
                isError = error != null
            )
            // When the expand animation ends, the current error is cached. When the shrink ends
            // and error is null, the cache is cleared. For example, if "Wrong" goes to null, the
            // row keeps showing "Wrong" until it has fully collapsed.
            FastFadeInOut(
                visible = error != null, 
                enter = fastVerticalExpandTransition, 
                exit = fastVerticalShrinkTransition, 
                onAnimationEnd = { visible: Boolean ->
                    if (visible && error != null) {
                        cachedErrorMessage = error
                    }
                    if (!visible && error == null) {
                        cachedErrorMessage = ""
                    }
                }
            ) {
                // Shows error while it is set and the cached text otherwise, so the message stays
                // readable while the row shrinks after error becomes null.
                Text(error ?: cachedErrorMessage)
            }
        }
    }
}
