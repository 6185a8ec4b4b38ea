/*
 * Converts the wire DTOs into client model objects, and server error bodies into exceptions. Ids
 * go through UUID.fromString and most status strings through valueOf; both throw
 * IllegalArgumentException on bad input. So one malformed field fails the whole conversion,
 * including a whole list. Only the TeamCity build status falls back instead of throwing. Every
 * constructor is called with positional arguments, so the calls depend on parameter order.
 */
package org.jetbrains.patronus.client.mappers

import java.util.UUID
import org.jetbrains.patronus.api.dto.error.RequestErrorResponseDto
import org.jetbrains.patronus.api.dto.robot.*
import org.jetbrains.patronus.client.error.PatronusRequestError
import org.jetbrains.patronus.client.model.*

fun RequestErrorResponseDto.toException(): PatronusRequestError = PatronusRequestError(status, error, message)

fun PrincipalDto.toModel() = Principal(id, name)

/**
 * The UUID and the three enum names are parsed here; owner is mapped through its own toModel.
 */
fun RobotDto.toModel() = Robot(
    name, UUID.fromString(id), PushMode.valueOf(pushMode), RobotType.valueOf(type), repository, sourceBranch,
    targetBranch, startDateTime, finishDateTime, RobotStatus.valueOf(status), cancellationReason, owner.toModel(),
    spaceReviewKey, spaceReviewUrl, isEmergency,
)

fun RobotsListDto.toModel() = RobotsList(me.toModel(), robots.map { it.toModel() }, start, end)

/**
 * Commits and space links are built inline, field by field; an absent list in the DTO maps to an
 * empty one.
 */
fun RobotChangesListDto.toModel() = RobotChanges(
    RobotChangesType.valueOf(type), commitsNumber,
    topCommits.map { GitCommit(it.hash, it.url, it.subject, it.author, it.committer, it.authorDate, it.committerDate) },
    spaceLinks.map { RobotChangesSpaceLink(it.projectName, it.projectKey, it.url) },
)

fun RobotTeamCityChecksDto.toModel() = RobotChecks(UUID.fromString(robotId), teamCity.map { check ->
    TeamCityCheck(
        UUID.fromString(check.id), check.name, TeamCityCheckStatus.valueOf(check.status), check.queuedAt,
        check.startedAt, check.finishedAt, check.buildConfigurationUrl, check.queuePosition, check.skipReason,
        check.attemptLimit,
        check.attempts.map { TeamCityCheckAttempt(UUID.fromString(it.id), it.number, TeamCityCheckAttemptStatus.valueOf(it.status)) },
    )
})

fun TeamCityFailedTestDto.toModel() = TeamCityFailedTest(
    name, url, isIgnoredFailure, ignoreReason, buildId, testId, testRunId, oldUiUrl, testHistoryUrl,
    testNameMethodWithParameters, testNameClass, testNamePackage, testNameSuite, testNameWithoutSuite,
)

/**
 * Example: status "SUCCESS" maps to SUCCESS, while "ERROR" or "success" become UNKNOWN, since
 * names compare case-sensitively.
 */
fun TeamCityBuildDto.toModel() = TeamCityBuild(
    buildId, buildUrl, buildConfigurationId, buildConfigurationUrl, buildConfigurationName, fullProjectName,
    TeamCityBuildStatus.entries.firstOrNull { it.name == status } ?: TeamCityBuildStatus.UNKNOWN,
    isFailedToStart, isComposite, isFailedTestsOnlyFailure,
    problems.map { TeamCityBuildProblem(it.type, it.identity, it.details) }, failedTests.map { it.toModel() },
)

/**
 * Failed tests and builds reuse the mappers above, so each build's own failed tests are mapped
 * too.
 */
fun TeamCityCheckAttemptDetailsDto.toModel() = TeamCityCheckAttemptDetails(
    UUID.fromString(id), number, buildId, buildUrl, startedAt, finishedAt, TeamCityCheckAttemptStatus.valueOf(status),
    failedTestsNumber, failedBuildsNumber, failedToStartBuildsNumber, cancellationIgnoreReason,
    failedTests.map { it.toModel() }, failedBuilds.map { it.toModel() },
)
