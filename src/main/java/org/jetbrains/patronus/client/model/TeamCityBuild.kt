package org.jetbrains.patronus.client.model

/**
 * Only the problems can be read from outside, yet every field, including both lists, counts in
 * equals, hashCode and toString.
 */
data class TeamCityBuild(
    private val buildId: String,
    private val buildUrl: String,
    private val buildConfigurationId: String,
    private val buildConfigurationUrl: String,
    private val buildConfigurationName: String,
    private val fullProjectName: String,
    private val status: TeamCityBuildStatus,
    private val isFailedToStart: Boolean,
    private val isComposite: Boolean,
    private val isFailedTestsOnlyFailure: Boolean,
    val problems: List<TeamCityBuildProblem>,
    private val failedTests: List<TeamCityFailedTest>,
)
