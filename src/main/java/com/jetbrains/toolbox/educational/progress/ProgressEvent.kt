package com.jetbrains.toolbox.educational.progress

import com.jetbrains.toolbox.educational.EducationalToolManager
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Progress events of the educational tool setup, serialized as a sealed hierarchy.
 */
@Serializable
sealed interface ProgressEvent {
    /** Error event carrying the kind of failure. */
    @Serializable
    @SerialName("error")
    data class Error(val kind: ErrorKind) : ProgressEvent

    /** Error kinds for an [Error] event. */
    enum class ErrorKind {
        /**
         * Enum constants are serialized by name, so renaming one changes the emitted value.
         */
        ToolNotFound,
        ToolInstallationFailed,
        ConfigurationFailed
    }

    @Serializable
    @SerialName("started")
    data object Started : ProgressEvent


    @Serializable
    @SerialName("toolInstallationStarted")
    data object ToolInstallationStarted : ProgressEvent

    @Serializable
    @SerialName("toolInstallation")
    data class ToolInstallation(val toolId: String, val version: String) : ProgressEvent {
        /**
         * The tool's application type becomes the tool id, and the version is sent by its name.
         */
        constructor(build: ToolBuild) : this(build.tool.applicationType.value, build.version.name)
    }

    /** Like [ToolInstallation], plus the [installed] flag taken from [EducationalToolManager.InstalledToolInfo]. */
    @Serializable
    @SerialName("toolInstalledOrFound")
    data class ToolInstalledOrFound(val toolId: String, val version: String, val installed: Boolean) : ProgressEvent {
        /**
         * Only the id, version name and installed flag are carried over from the info.
         */
        constructor(info: EducationalToolManager.InstalledToolInfo) : this(info.tool.toolId.value, info.tool.versionName, info.installed)
    }

    @Serializable
    @SerialName("configuring")
    data object Configuring : ProgressEvent

    @Serializable
    @SerialName("configured")
    data object Configured : ProgressEvent

    @Serializable
    @SerialName("finished")
    data object Finished : ProgressEvent
}
