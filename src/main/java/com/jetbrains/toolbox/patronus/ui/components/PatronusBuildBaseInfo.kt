/*
 * Renders a compact summary of one robot run in a zebra-spaced column. A left column, which takes
 * the remaining width, shows the time text, the elapsed duration and the branch line; a right
 * column holds an external-link icon. Clicking the icon calls the UI service from the composition
 * local with the robot id. For an unfinished run, the duration is measured against the clock read
 * during composition, so it changes only when this composable recomposes.
 */
package com.jetbrains.toolbox.patronus.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import com.jetbrains.toolbox.patronus.entity.PatronusRobotEntity
import com.jetbrains.toolbox.patronus.ui.LocalPatronusUiService
import com.jetbrains.toolbox.patronus.ui.util.formatDuration
import com.jetbrains.toolbox.patronus.ui.util.formatInstant
import com.jetbrains.toolbox.patronus.ui.util.formatInstantRange
import kotlinx.datetime.Clock
import org.jetbrains.crystal.ExternalLinkIcon
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * Composable lambda that draws the external link icon, usable anywhere a content slot is expected.
 */
val externalLinkIcon: (@Composable () -> Unit) = {
    ExternalLinkIcon()
}


/**
 * Compact info panel for a single robot build run.
 *
 * Displays time range, duration, and branch info without any label.
 * Includes a button to open the robot in the browser.
 *
 * @param robot [PatronusRobotEntity] to display
 */
@Composable
fun PatronusBuildBaseInfo(robot: PatronusRobotEntity) {
    val uiService = LocalPatronusUiService.current
    val robotId = robot.id

    Column(
        horizontalAlignment = Alignment.Start,
    ) {
        VerticalZebra(
            spacing = 1.unit
        ) {
            Row {
                // Weight 1f lets the text column take all the width the link column leaves, which
                // pins the icon to the end of the row.
                Column(Modifier.weight(1f)) {
                    Row(
                        Modifier.padding(bottom = 1.5.unit)
                    ) {
                        // A finished run shows its start-to-finish range, while a running one
                        // shows only its start instant, because no end exists yet.
                        val timeStr = if (robot.finishedAt != null) {
                            formatInstantRange(robot.startedAt, robot.finishedAt!!)
                        } else {
                            formatInstant(robot.startedAt)
                        }
                        // A run from 10:00 to 10:45 yields 45 minutes; an unfinished run started
                        // at 10:00 and composed at 10:20 yields 20 minutes.
                        val duration = if (robot.finishedAt != null) {
                            robot.finishedAt!! - robot.startedAt
                        } else {
                            Clock.System.now() - robot.startedAt
                        }
                        SecondaryText(timeStr)
                        SecondaryText(formatDuration(duration), Modifier.padding(horizontal = 1.unit))
                    }
                    Row {
                        // The source branch is optional: "feature → main" when it is present, just
                        // "main" when it is null, so no dangling arrow appears.
                        robot.sourceBranch?.let {
                            Text(it)
                            Text("→", Modifier.padding(horizontal = 0.5.unit))
                        }
                        Text(robot.targetBranch)
                    }
                }
                Column {
                    // The click lambda is remembered, keyed on the service and robot id, so it is
                    // rebuilt only when one of these changes; the id is read into its own value
                    // above to serve as that key.
                    TooltipArea(
                        text = "Open in browser",
                        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand).clickable(
                            enabled = true,
                            role = Role.Button,
                            onClick = remember(uiService, robotId) { { uiService.openRobotLink(robotId) } },
                        ),
                    ) {
                        ExternalLinkIcon()
                    }
                }
            }
        }
    }
}
