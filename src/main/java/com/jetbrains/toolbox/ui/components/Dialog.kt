/*
 * Wraps the crystal library's Dialog composable and passes every argument through unchanged except
 * the modifier, which first gets a 1.dp border drawn in the dialog's own shape. The color defaults
 * come from DialogColors getters, which read the current theme at the call site.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.border
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.DialogShape
import org.jetbrains.crystal.EventGenerator

/**
 * The default onDismissAction is a remembered no-op lambda, so each recomposition reuses the same
 * instance.
 */
@Composable
fun Dialog(
    primaryButton: String,
    onPrimaryAction: (EventGenerator) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    danger: Boolean = false,
    backgroundColor: Color = DialogColors.background,
    contentColor: Color = DialogColors.content,
    skrimColor: Color = DialogColors.skrim,
    borderColor: Color = DialogColors.border,
    dismissButton: String? = null,
    onDismissAction: (EventGenerator) -> Unit = remember { {} },
    titleContent: @Composable (() -> Unit)? = null,
    footerContent: @Composable (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // The fully qualified name calls the library function instead of recursing into this
    // same-named wrapper.
    org.jetbrains.crystal.Dialog(
        primaryButton = primaryButton,
        onPrimaryAction = onPrimaryAction,
        // The border is applied first, then the caller's modifier.
        modifier = Modifier
            .border(
                width = 1.dp,
                color = borderColor,
                DialogShape()
            )
            .then(modifier),
        enabled = enabled,
        danger = danger,
        backgroundColor = backgroundColor,
        contentColor = contentColor,
        skrimColor = skrimColor,
        dismissButton = dismissButton,
        onDismissAction = onDismissAction,
        titleContent = titleContent,
        footerContent = footerContent,
        content = content
    )
}
