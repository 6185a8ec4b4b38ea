package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an empty object decodes; showSingleProject is true when absent,
 * and two fields read snake_case keys rather than property names.
 */
@Serializable
data class IntelliJConfiguration(
    /**
     * Path to the config folder
     */
    @Serializable(with = FeedInterningStringSerializer::class) private val directory: String = "",

    /**
     * The name of the configuration file for recent projects
     */
    @SerialName("recent_projects_filename")
    @Serializable(with = FeedInterningStringSerializer::class) val recentProjectsFilename: String = "",

    /**
     * Whether a single project is shown
     */
    @SerialName("show_single_project") val showSingleProject: Boolean = true,
)
