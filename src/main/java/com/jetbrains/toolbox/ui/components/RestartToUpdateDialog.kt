/*
 * Builds the dialog shown before restarting to apply an update. If tools are still being modified,
 * the restart is blocked and only an OK dialog wired to the cancel callback appears. Otherwise the
 * dialog offers restart and cancel, and warns when active connections will be cut.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.gettext.trn
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.EventGenerator

@Composable
fun RestartToUpdateDialog(
    activeConnectionsCount:Int,
    nonIdleToolsCount: Int,
    onRestart: (EventGenerator) -> Unit,
    onCancel: (EventGenerator) -> Unit
) {
    val i18n = LocalI18n.current
    // Busy tools take precedence: with any non-idle tool, the connection count is ignored.
    if (nonIdleToolsCount > 0) {
        val dialogText =
            trn(
                i18n,
                "{0,number,integer} tool is being modified. You will be able to update the Toolbox App once the modification is complete.",
                "{0,number,integer} tools are being modified. You will be able to update the Toolbox App once all modifications are complete.",
                nonIdleToolsCount,
                nonIdleToolsCount
            )
        // The only button here calls onCancel, so the user can acknowledge the message but cannot
        // restart.
        Dialog(
            i18n.tr("OK"),
            onCancel,
        ) {
            Text(dialogText)
        }
    } else {
        val dialogText =
            if (activeConnectionsCount == 0)
                i18n.tr("You can safely restart the Toolbox App to complete the update.")
            else trn(
                i18n,
                "You currently have {0,number,integer} active connection. It will be terminated when the Toolbox App restarts to complete the update. Do you want to continue?",
                "You currently have {0,number,integer} active connections. They will be terminated when the Toolbox App restarts to complete the update. Do you want to continue?",
                activeConnectionsCount,
                activeConnectionsCount
            )
        Dialog(
            i18n.tr("Restart Now"),
            onRestart,
            dismissButton = i18n.tr("Cancel"),
            onDismissAction = onCancel
        ) {
            Text(dialogText)
        }
    }
}
