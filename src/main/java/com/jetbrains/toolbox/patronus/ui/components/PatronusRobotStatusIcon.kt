/*
 * Maps a robot's overall status to one of the lambdas declared above, shown inside a hover
 * tooltip. This mapping uses the file's own loader and tinted generic icons, not TeamCity
 * list-item icons, so a running robot shows a spinner.
 */
package com.jetbrains.toolbox.patronus.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.patronus.entity.PatronusRobotEntityStatus
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.theme.CrystalPalette

val statusLoader: (@Composable () -> Unit) = {
    Loader()
}

val statusCheckmarkGreenIcon: (@Composable () -> Unit) = {
    Icon(
        key = GenericImageKeys.checkmark,
        tint = CrystalPalette.Statuses.green.current
    )
}

val statusErrorRedIcon: (@Composable () -> Unit) = {
    Icon(
        key = GenericImageKeys.error,
        tint = CrystalPalette.Statuses.red.current
    )
}

val statusDeleteGrayIcon: (@Composable () -> Unit) = {
    Icon(
        key = GenericImageKeys.delete,
        tint = CrystalPalette.Grays.white53
    )
}


@Composable
fun PatronusRobotStatusIcon(
    status: PatronusRobotEntityStatus,
    modifier: Modifier = Modifier
) {
    // CANCELING and CANCELED share one branch, so a cancellation still in progress already shows
    // "Canceled" with the gray delete icon. The when is exhaustive over the enum.
    val (tooltipText, content) = when (status) {
        PatronusRobotEntityStatus.RUNNING -> "Build is running" to statusLoader
        PatronusRobotEntityStatus.SUCCESS -> "Success" to statusCheckmarkGreenIcon
        PatronusRobotEntityStatus.FAILURE -> "Failed" to statusErrorRedIcon
        PatronusRobotEntityStatus.CANCELING, PatronusRobotEntityStatus.CANCELED -> "Canceled" to statusDeleteGrayIcon
    }

    TooltipArea(
        text = tooltipText,
        modifier = modifier,
        content = content
    )
}
