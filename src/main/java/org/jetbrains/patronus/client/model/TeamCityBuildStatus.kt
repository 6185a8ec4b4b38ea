package org.jetbrains.patronus.client.model

enum class TeamCityBuildStatus {
    SUCCESS,
    FAILURE,
    UNKNOWN,
}

/**
 * A build problem as TeamCity reports it (compilation error, exit code, ...).
 */
data class TeamCityBuildProblem(
    val type: String,
    val identity: String,
    val details: String?,
)
