/*
 * Maps a check attempt's status to a TeamCity list-item icon wrapped in a hover tooltip. The
 * loader and tinted generic icon lambdas above it are standalone slots, and this mapping does not
 * use them.
 */
package com.jetbrains.toolbox.patronus.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckAttemptEntityStatus
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Loader spinner lambda for an attempt that is still in progress.
 */
val attemptLoader: (@Composable () -> Unit) = {
    Loader()
}

val attemptDeleteGrayIcon: (@Composable () -> Unit) = {
    Icon(
        key = GenericImageKeys.delete,
        tint = CrystalPalette.Grays.white53
    )
}

val attemptCheckmarkGreenIcon: (@Composable () -> Unit) = {
    Icon(
        key = GenericImageKeys.checkmark,
        tint = CrystalPalette.Statuses.green.current
    )
}

val attemptErrorRedIcon: (@Composable () -> Unit) = {
    Icon(
        key = GenericImageKeys.error,
        tint = CrystalPalette.Statuses.red.current
    )
}


@Composable
internal fun PatronusRobotCheckAttemptStatusIcon(
    status: PatronusRobotCheckAttemptEntityStatus,
    modifier: Modifier = Modifier,
) {
    // Each branch pairs a tooltip with a lambda marked @Composable so it can be passed as
    // TooltipArea content. For example, FAILURE yields "Failed" and the failure icon. The when is
    // exhaustive, so a new status fails compilation until it is mapped.
    val (tooltip, icon) = when (status) {
        PatronusRobotCheckAttemptEntityStatus.RUNNING -> "Build is running" to @Composable { TcIcons.ListItem.RunningTeamcityIcon() }
        PatronusRobotCheckAttemptEntityStatus.SUCCESS -> "Success" to @Composable { TcIcons.ListItem.SuccessTeamcityIcon() }
        PatronusRobotCheckAttemptEntityStatus.FAILURE -> "Failed" to @Composable { TcIcons.ListItem.FailureTeamcityIcon() }
        PatronusRobotCheckAttemptEntityStatus.CANCELED -> "Canceled" to @Composable { TcIcons.ListItem.CancelledTeamcityIcon() }
    }

    TooltipArea(
        text = tooltip,
        modifier = modifier,
        content = icon,
    )
}
