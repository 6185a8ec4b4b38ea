/*
 * Renders the detail screen for one robot found by its id. If the lookup returns null, only a "not
 * found" text is shown. Otherwise a View is titled with the robot's name and status icon. Its
 * content is a scrollable column with the robot's base info in an Island, followed by its checks.
 */
package com.jetbrains.toolbox.patronus.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.FakeLocalizableString
import com.jetbrains.toolbox.patronus.entity.PatronusRobotEntity
import com.jetbrains.toolbox.patronus.ui.LocalPatronusUiService
import com.jetbrains.toolbox.patronus.ui.components.PatronusBuildBaseInfo
import com.jetbrains.toolbox.patronus.ui.components.PatronusBuildChecks
import com.jetbrains.toolbox.patronus.ui.components.PatronusRobotStatusIcon
import com.jetbrains.toolbox.ui.components.layout.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun PatronusRobotScreen(
    robotId: String,
) {
    val uiService = LocalPatronusUiService.current
    // Nothing here is remembered, so the lookup runs again on each recomposition, and a robot that
    // appears later is picked up.
    val robot = PatronusRobotEntity.getRobot(robotId)

    // Returning early skips rememberLazyListState. The scroll state is first created when the
    // robot is found.
    if (robot == null) {
        Text("Robot $robotId not found")
        return
    }

    // Remembered so the scroll position survives recomposition.
    val lazyListState = rememberLazyListState()
    View(
        title = ViewTitle(
            title = FakeLocalizableString(robot.name),
            icon = { PatronusRobotStatusIcon(robot.status) }
        ),
        content = {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = lazyListState
            ) {
                // A single item, so the info island and the checks scroll together as one block.
                item {
                    VerticalZebra(spacing = getUnit(1.5)) {
                        Island(padding = PaddingValues(getUnit(2))) {
                            PatronusBuildBaseInfo(robot)
                        }
                        // Receives only the id rather than the robot object.
                        PatronusBuildChecks(robotId)
                    }
                }
            }
        }
    )
}
