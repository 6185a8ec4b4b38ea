package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId
import java.net.URI

import kotlinx.serialization.Serializable

/**
 * Represents a generic source control (VCS) repository project.
 */
@Serializable
sealed interface VcsRepository : Project {

    /**
     * The id is the clone URL's text, so repositories with equal URLs share one id.
     */
    override val id get() = ProjectId("${cloneUrl}")

    /**
     * The clone URL of the VCS repository.
     */
    val cloneUrl: URI
}
