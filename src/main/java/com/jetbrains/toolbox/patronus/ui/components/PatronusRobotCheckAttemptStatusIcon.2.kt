package com.jetbrains.toolbox.patronus.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckAttemptEntityStatus
import org.jetbrains.crystal.TooltipArea

@Composable
internal fun PatronusRobotCheckAttemptStatusIcon(
    status: PatronusRobotCheckAttemptEntityStatus,
    modifier: Modifier = Modifier,
) {
    // The when over the enum is exhaustive, so a new status fails to compile until it gets a
    // tooltip and an icon here. The icon lambda becomes the TooltipArea content.
    val (tooltip, icon) = when (status) {
        PatronusRobotCheckAttemptEntityStatus.RUNNING -> "Build is running" to @Composable { TcIcons.ListItem.RunningTeamcityIcon() }
        PatronusRobotCheckAttemptEntityStatus.SUCCESS -> "Success" to @Composable { TcIcons.ListItem.SuccessTeamcityIcon() }
        PatronusRobotCheckAttemptEntityStatus.FAILURE -> "Failed" to @Composable { TcIcons.ListItem.FailureTeamcityIcon() }
        PatronusRobotCheckAttemptEntityStatus.CANCELED -> "Canceled" to @Composable { TcIcons.ListItem.CancelledTeamcityIcon() }
    }

    TooltipArea(
        tooltip = tooltip,
        modifier = modifier,
        content = icon,
    )
}
