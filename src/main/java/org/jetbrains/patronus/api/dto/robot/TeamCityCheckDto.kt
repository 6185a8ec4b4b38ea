/*
 * Serializable JSON shapes of a robot's TeamCity checks, their attempts and the failures inside an
 * attempt. Statuses stay strings here; Mappers decides how strictly each one is parsed.
 */
package org.jetbrains.patronus.api.dto.robot

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Summary of one attempt; when mapped, its id must be a UUID string and its status an attempt
 * status name.
 */
@Serializable
data class TeamCityCheckAttemptDto(val id: String, val number: Int, val status: String)

/**
 * Only id, status, buildConfigurationUrl and attemptLimit are required; the timestamps, queue
 * position and skip reason decode as null when missing.
 */
@Serializable
data class TeamCityCheckDto(
    val id: String,
    val name: String? = null,
    val status: String,
    val queuedAt: Instant? = null,
    val startedAt: Instant? = null,
    val finishedAt: Instant? = null,
    val buildConfigurationUrl: String,
    val queuePosition: Int? = null,
    val skipReason: String? = null,
    val attemptLimit: Int,
    val attempts: List<TeamCityCheckAttemptDto> = emptyList(),
)

@Serializable
data class RobotTeamCityChecksDto(val robotId: String, val teamCity: List<TeamCityCheckDto>)

/**
 * name, url and the three ids are required; the split parts of the test name may each be absent.
 */
@Serializable
data class TeamCityFailedTestDto(
    val name: String,
    val url: String,
    val isIgnoredFailure: Boolean = false,
    val ignoreReason: String? = null,
    val buildId: String,
    val testId: String,
    val testRunId: String,
    val oldUiUrl: String? = null,
    val testHistoryUrl: String? = null,
    val testNameMethodWithParameters: String? = null,
    val testNameClass: String? = null,
    val testNamePackage: String? = null,
    val testNameSuite: String? = null,
    val testNameWithoutSuite: String? = null,
)

@Serializable
data class TeamCityBuildProblemDto(val type: String, val identity: String, val details: String? = null)

/**
 * Unlike the other statuses, this one is matched leniently by the mapper: any name besides
 * SUCCESS, FAILURE and UNKNOWN becomes UNKNOWN.
 */
@Serializable
data class TeamCityBuildDto(
    val buildId: String,
    val buildUrl: String,
    val buildConfigurationId: String,
    val buildConfigurationUrl: String,
    val buildConfigurationName: String,
    val fullProjectName: String,
    val status: String,
    val isFailedToStart: Boolean = false,
    val isComposite: Boolean = false,
    val isFailedTestsOnlyFailure: Boolean = false,
    val problems: List<TeamCityBuildProblemDto> = emptyList(),
    val failedTests: List<TeamCityFailedTestDto> = emptyList(),
)

/**
 * The counts are nullable apart from the lists, so a missing count is not the same as an empty
 * list.
 */
@Serializable
data class TeamCityCheckAttemptDetailsDto(
    val id: String,
    val number: Int,
    val buildId: String,
    val buildUrl: String,
    val startedAt: Instant,
    val finishedAt: Instant? = null,
    val status: String,
    val failedTestsNumber: Int? = null,
    val failedBuildsNumber: Int? = null,
    val failedToStartBuildsNumber: Int? = null,
    val cancellationIgnoreReason: String? = null,
    val failedTests: List<TeamCityFailedTestDto> = emptyList(),
    val failedBuilds: List<TeamCityBuildDto> = emptyList(),
)
