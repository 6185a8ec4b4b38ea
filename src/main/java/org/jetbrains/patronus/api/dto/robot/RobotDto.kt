/*
 * Serializable JSON shapes of the robots endpoints. Mappers turns them into model types, parsing
 * ids as UUIDs and enum names with valueOf. Fields with defaults may be missing from the payload.
 */
package org.jetbrains.patronus.api.dto.robot

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Wire form of the robots API (`app/rest/v1/robots...`). Ids are UUID strings, enums their names.
 */
@Serializable
data class PrincipalDto(val id: String, val name: String? = null)

/**
 * pushMode, type and status must be exact enum constant names, or mapping the robot throws.
 */
@Serializable
data class RobotDto(
    val name: String,
    val id: String,
    val pushMode: String,
    val type: String,
    val repository: String,
    val sourceBranch: String? = null,
    val targetBranch: String,
    val startDateTime: Instant,
    val finishDateTime: Instant? = null,
    val status: String,
    val cancellationReason: String? = null,
    val owner: PrincipalDto,
    val spaceReviewKey: String? = null,
    val spaceReviewUrl: String? = null,
    val isEmergency: Boolean = false,
)

@Serializable
data class RobotsListDto(val me: PrincipalDto, val robots: List<RobotDto>, val start: Instant, val end: Instant)

/**
 * Missing dates decode as null and stay null in the model.
 */
@Serializable
data class GitCommitDto(
    val hash: String,
    val url: String,
    val subject: String,
    val author: String,
    val committer: String,
    val authorDate: Instant? = null,
    val committerDate: Instant? = null,
)

@Serializable
data class RobotChangesSpaceLinkDto(val projectName: String, val projectKey: String, val url: String)

/**
 * commitsNumber comes as its own field and is not counted from topCommits; absent lists decode as
 * empty.
 */
@Serializable
data class RobotChangesListDto(
    val type: String,
    val commitsNumber: Int,
    val topCommits: List<GitCommitDto> = emptyList(),
    val spaceLinks: List<RobotChangesSpaceLinkDto> = emptyList(),
)
