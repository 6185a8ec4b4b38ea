/*
 * Pairs a robot id with TeamCity checks; only the check list is readable from outside.
 */
package org.jetbrains.patronus.client.model

import java.util.UUID

data class RobotChecks(
    private val robotId: UUID,
    val teamCity: List<TeamCityCheck>,
)
