package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.jetbrains.toolbox.ui.components.Dialog
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

/**
 * Red confirmation dialog (OK only) showing [bodyContent] as the body.
 * Typically used to report an error to the user.
 */
@Composable
public fun ErrorDialog(
    confirm: () -> Unit,
    bodyContent: @Composable () -> Unit,
): Unit = Dialog(
    primaryButton = "OK",
    onPrimaryAction = { confirm() },
    danger = true,
) {
    // Column stacks the body vertically from the top-start corner, so multi-element content does
    // not overlap.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        bodyContent()
    }
}

/**
 * Fixed red status colour shared by every ErrorDialog for its confirm button.
 */
private val DefaultErrorDialogColor: ThemeColor = CrystalPalette.Statuses.red
