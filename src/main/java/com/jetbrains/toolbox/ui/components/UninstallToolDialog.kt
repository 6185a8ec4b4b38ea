/*
 * Shows an uninstall confirmation dialog that keeps polling whether uninstalling is allowed and
 * disables the confirm button while it is blocked. A polling coroutine writes the blocking reason
 * into remembered state, and the dialog reads that state both to enable its primary button and to
 * replace the confirmation text. Each button logs a usage event before calling its callback.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager

import kotlinx.coroutines.delay

import org.tinylog.kotlin.Logger

import kotlin.time.Duration.Companion.seconds

@Composable
fun UninstallToolDialog(
    toolUninstallInfo: NewToolUninstallInfo? = null,
    canUninstall: suspend () -> UninstallResult,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    // With null info nothing is composed, so no polling runs.
    if (toolUninstallInfo != null) {
        // Null means uninstalling is allowed; any non-null text is shown as the dialog body
        // instead of the question.
        var blockedBy: String? by remember { mutableStateOf(null) }

        // Re-checks every few seconds whether uninstallation is currently possible
        LaunchedEffect(Unit) {
            // Runs until the effect leaves composition, which cancels the coroutine at the delay
            // or inside canUninstall; the Unit key means it is not restarted when the info
            // changes.
            while (true) {
                Logger.debug("Checking if uninstallation is possible")
                // A Running result yields a translated message naming the app, and any result
                // other than Blocked or Running clears the block.
                blockedBy = when (val r = canUninstall()) {
                    is UninstallResult.Blocked -> r.by
                    is UninstallResult.Running -> i18n.tr("{{appName}} is still running.", "appName" to toolUninstallInfo.appName)
                    else -> null
                }
                delay(3.seconds)
            }
        }

        Dialog(
            primaryButton = i18n.tr("Uninstall"),
            onPrimaryAction = {
                statisticsManager.logger.log(
                    Fus.Counters.UI.notifications,
                    FusEnums.UIAction.OK,
                    toolUninstallInfo.eventGenerator,
                    FusEnums.NotificationType.UNINSTALL_CONFIRMATION
                )
                onConfirm()
            },
            enabled = blockedBy == null,
            dismissButton = i18n.tr("Cancel"),
            onDismissAction = {
                statisticsManager.logger.log(
                    Fus.Counters.UI.notifications,
                    FusEnums.UIAction.CANCEL,
                    toolUninstallInfo.eventGenerator,
                    FusEnums.NotificationType.UNINSTALL_CONFIRMATION
                )
                onCancel()
            },
        ) { Text(blockedBy ?: i18n.tr("Are you sure you want to uninstall {{appName}}?", "appName" to toolUninstallInfo.appName)) }
    }
}
