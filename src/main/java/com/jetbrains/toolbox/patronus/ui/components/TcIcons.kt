package com.jetbrains.toolbox.patronus.ui.components

import androidx.compose.runtime.Composable

/**
 * The CI (TeamCity) status icons of the check lists, drawn with the check status icons of this package.
 */
internal object TcIcons {
    object ListItem {
        @Composable fun SuccessTeamcityIcon() = checkStatusCheckmarkGreenIcon()
        @Composable fun FailureTeamcityIcon() = checkStatusErrorRedIcon()
        @Composable fun CancelledTeamcityIcon() = checkStatusDeleteGrayIcon()
        @Composable fun RunningTeamcityIcon() = checkStatusLoader()
        @Composable fun SchedulerTeamcityIcon() = checkStatusCollapseGrayIcon()
        @Composable fun SkippedTeamcityIcon() = checkStatusDeleteGrayAfterCollapseIcon()
    }
}
