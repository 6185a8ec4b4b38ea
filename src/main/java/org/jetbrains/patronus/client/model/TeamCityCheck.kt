/*
 * Client-side model of a TeamCity check and its attempts.
 */
package org.jetbrains.patronus.client.model

import java.util.UUID
import kotlinx.datetime.Instant

/**
 * One TeamCity build configuration a robot must pass, with its attempts.
 */
data class TeamCityCheck(
    val id: UUID,
    val name: String?,
    val status: TeamCityCheckStatus,
    val queuedAt: Instant?,
    val startedAt: Instant?,
    val finishedAt: Instant?,
    val buildConfigurationUrl: String,
    val queuePosition: Int?,
    val skipReason: String?,
    val attemptLimit: Int,
    val attempts: List<TeamCityCheckAttempt>,
)

/**
 * Summary of one attempt; the full run is TeamCityCheckAttemptDetails.
 */
data class TeamCityCheckAttempt(
    val id: UUID,
    val number: Int,
    val status: TeamCityCheckAttemptStatus,
)

/**
 * Constant names must equal the server's strings exactly, since the mappers use valueOf.
 */
enum class TeamCityCheckStatus {
    QUEUED,
    RUNNING,
    FAILURE,
    SUCCESS,
    CANCELED,
    SKIPPED,
}

/**
 * The attempt states; any attempt status outside these four fails mapping.
 */
enum class TeamCityCheckAttemptStatus {
    RUNNING,
    CANCELED,
    SUCCESS,
    FAILURE,
}
