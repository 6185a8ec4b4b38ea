package org.jetbrains.patronus.client.model

import java.util.UUID
import kotlinx.datetime.Instant

/**
 * One run of a check: its TeamCity build, outcome and what failed.
 */
data class TeamCityCheckAttemptDetails(
    val id: UUID,
    val number: Int,
    val buildId: String,
    val buildUrl: String,
    val startedAt: Instant,
    val finishedAt: Instant?,
    val status: TeamCityCheckAttemptStatus,
    val failedTestsNumber: Int?,
    val failedBuildsNumber: Int?,
    val failedToStartBuildsNumber: Int?,
    val cancellationIgnoreReason: String?,
    val failedTests: List<TeamCityFailedTest>,
    val failedBuilds: List<TeamCityBuild>,
)
