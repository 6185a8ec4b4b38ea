/*
 * Turns the generic Dialog into a yes/no prompt that reports the user's choice through one
 * callback: the primary button sends true and the dismiss button sends false. Both labels default
 * to localized strings; a null yes label becomes an empty string, while a null no label is passed
 * on unchanged.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.DialogColors
import com.jetbrains.toolbox.ui.components.Dialog

import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.animations.fastTween

@Composable
fun ConfirmationDialog(
    yesButtonLabel: String? = LocalI18n.current.tr("Yes"),
    noButtonLabel: String? = LocalI18n.current.tr("No"),
    modifier: Modifier = Modifier,
    answer: (Boolean) -> Unit,
    titleContent: (@Composable () -> Unit)? = null,
    bodyContent: @Composable ColumnScope.() -> Unit
) {
    // Animates toward DialogColors.border, so a change in that colour fades in rather than
    // switching at once.
    val borderColor by animateColorAsState(DialogColors.border, fastTween())
    // Keyed on answer, so the same handler instance survives recompositions until the caller
    // supplies a different callback; the EventGenerator argument is ignored.
    val answerYes = remember(answer) { { _: EventGenerator ->
        answer(true)
    }}
    val answerNo = remember(answer) { { _: EventGenerator ->
        answer(false)
    }}

    Dialog(
        primaryButton = yesButtonLabel.orEmpty(),
        onPrimaryAction = answerYes,
        modifier = modifier,
        borderColor = borderColor,
        dismissButton = noButtonLabel,
        onDismissAction = answerNo,
        titleContent = titleContent
    ) {
        // Stacks the caller's body content from the top-left corner.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            bodyContent()
        }
    }
}
