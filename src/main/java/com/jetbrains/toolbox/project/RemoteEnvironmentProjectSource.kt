package com.jetbrains.toolbox.project

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defines the source of a project detected in a remote environment.
 */
@Serializable
sealed interface RemoteEnvironmentProjectSource : ProjectSource {

    /**
     * Indicates the project was automatically detected in a remote environment.
     */
    @Serializable
    @SerialName("remote-env-detected")
    data object Detected : RemoteEnvironmentProjectSource

    /**
     * Indicates that a project found in a remote environment comes from an external source.
     */
    @Serializable
    @SerialName("remote-env-external")
    data object External : RemoteEnvironmentProjectSource
}
