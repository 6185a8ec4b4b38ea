/*
 * Maps a check's status to a TeamCity list-item icon inside a hover tooltip. The check status has
 * six values, two more than an attempt status: queued and skipped. The tinted generic icon lambdas
 * and the loader are standalone slots, and this mapping does not use them.
 */
package com.jetbrains.toolbox.patronus.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckEntityStatus
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.theme.CrystalPalette

val checkStatusLoader: (@Composable () -> Unit) = {
    Loader()
}

val checkStatusDeleteGrayIcon: (@Composable () -> Unit) = {
    Icon(
        key = GenericImageKeys.delete,
        tint = CrystalPalette.Grays.white53
    )
}

val checkStatusCheckmarkGreenIcon: (@Composable () -> Unit) = {
    Icon(
        key = GenericImageKeys.checkmark,
        tint = CrystalPalette.Statuses.green.current
    )
}

val checkStatusErrorRedIcon: (@Composable () -> Unit) = {
    Icon(
        key = GenericImageKeys.error,
        tint = CrystalPalette.Statuses.red.current
    )
}

/**
 * Collapse image in the same gray tint as the delete icons.
 */
val checkStatusCollapseGrayIcon: (@Composable () -> Unit) = {
    Icon(
        key = GenericImageKeys.collapse,
        tint = CrystalPalette.Grays.white53
    )
}

val checkStatusDeleteGrayAfterCollapseIcon: (@Composable () -> Unit) = {
    Icon(
        key = GenericImageKeys.delete,
        tint = CrystalPalette.Grays.white53
    )
}


@Composable
internal fun PatronusRobotCheckStatusIcon(
    status: PatronusRobotCheckEntityStatus,
    modifier: Modifier = Modifier,
) {
    // The pair is destructured into tooltip text and icon content, and both are handed to
    // TooltipArea unchanged.
    val (tooltip, icon) = when (status) {
        PatronusRobotCheckEntityStatus.SUCCESS -> "Success" to @Composable { TcIcons.ListItem.SuccessTeamcityIcon() }
        PatronusRobotCheckEntityStatus.FAILURE -> "Failed" to @Composable { TcIcons.ListItem.FailureTeamcityIcon() }
        PatronusRobotCheckEntityStatus.CANCELED -> "Canceled" to @Composable { TcIcons.ListItem.CancelledTeamcityIcon() }
        PatronusRobotCheckEntityStatus.RUNNING -> "Build is running" to @Composable { TcIcons.ListItem.RunningTeamcityIcon() }
        // Queued checks are labeled "Scheduled" and drawn with the scheduler icon, not the running
        // icon, so waiting and running checks look different.
        PatronusRobotCheckEntityStatus.QUEUED -> "Scheduled" to @Composable { TcIcons.ListItem.SchedulerTeamcityIcon() }
        // Skipped checks get their own tooltip and icon. The when stays exhaustive over all six
        // statuses, so adding one forces a new branch.
        PatronusRobotCheckEntityStatus.SKIPPED -> "Skipped" to @Composable { TcIcons.ListItem.SkippedTeamcityIcon() }
    }

    TooltipArea(
        text = tooltip,
        modifier = modifier,
        content = icon,
    )
}
