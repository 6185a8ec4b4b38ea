package com.jetbrains.toolbox.patronus.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckAttemptEntity
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckEntity
import com.jetbrains.toolbox.patronus.entity.PatronusRobotEntity
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * One robot build in the list: its status and name above its base info.
 */
@Composable
fun PatronusBuild(robot: PatronusRobotEntity) {
    Column(Modifier.padding(1.unit)) {
        Row(Modifier.padding(bottom = 1.unit)) {
            PatronusRobotStatusIcon(robot.status, Modifier.padding(end = 1.unit))
            Text(robot.name)
        }
        PatronusBuildBaseInfo(robot)
    }
}

/**
 * The checks of one robot build, each with the attempts that belong to it.
 */
@Composable
fun PatronusBuildChecks(robotId: String) {
    val attempts = PatronusRobotCheckAttemptEntity.getAttempts(robotId)
    VerticalZebra(spacing = 1.unit) {
        for (check in PatronusRobotCheckEntity.getChecks(robotId)) {
            PatronusBuildCheck(check, attempts.filter { it.checkId == check.id }.sortedBy { it.number })
        }
    }
}
