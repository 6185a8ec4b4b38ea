package com.jetbrains.toolbox.patronus.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckEntityStatus
import org.jetbrains.crystal.TooltipArea

@Composable
internal fun PatronusRobotCheckStatusIcon(
    status: PatronusRobotCheckEntityStatus,
    modifier: Modifier = Modifier,
) {
    // The when is exhaustive, so a new status fails to compile until it is mapped here. Unlike the
    // attempt icon, this one also covers QUEUED, labeled "Scheduled", and SKIPPED. The shared
    // statuses use the same labels and icons.
    val (tooltip, icon) = when (status) {
        PatronusRobotCheckEntityStatus.SUCCESS -> "Success" to @Composable { TcIcons.ListItem.SuccessTeamcityIcon() }
        PatronusRobotCheckEntityStatus.FAILURE -> "Failed" to @Composable { TcIcons.ListItem.FailureTeamcityIcon() }
        PatronusRobotCheckEntityStatus.CANCELED -> "Canceled" to @Composable { TcIcons.ListItem.CancelledTeamcityIcon() }
        PatronusRobotCheckEntityStatus.RUNNING -> "Build is running" to @Composable { TcIcons.ListItem.RunningTeamcityIcon() }
        PatronusRobotCheckEntityStatus.QUEUED -> "Scheduled" to @Composable { TcIcons.ListItem.SchedulerTeamcityIcon() }
        PatronusRobotCheckEntityStatus.SKIPPED -> "Skipped" to @Composable { TcIcons.ListItem.SkippedTeamcityIcon() }
    }

    TooltipArea(
        tooltip = tooltip,
        modifier = modifier,
        content = icon,
    )
}
