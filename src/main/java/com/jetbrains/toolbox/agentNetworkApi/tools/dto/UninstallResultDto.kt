/*
 * Represents the possible results of an uninstall request as a sealed set of kotlinx serializable
 * variants, so callers can handle them exhaustively with `when` and the concrete subtype survives
 * encoding. Most variants override toString to give a readable message, while Success keeps the
 * default data object text "Success".
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

@Serializable
public sealed interface UninstallResultDto {
    @Serializable
    public data object Success : UninstallResultDto

    @Serializable
    public data object NotSupported : UninstallResultDto {
        override fun toString(): String = "Uninstaller does not support this tool"
    }

    @Serializable
    public data object UninstallerUnavailable : UninstallResultDto {
        override fun toString(): String = "Uninstaller is unavailable"
    }

    @Serializable
    public data object UninstallerStarted : UninstallResultDto {
        override fun toString(): String = "Uninstaller started"
    }

    @Serializable
    public data class Running(val pid: Long) : UninstallResultDto {
        override fun toString(): String = "Running"
    }

    @Serializable
    public data object DirectoryIsNotWritable : UninstallResultDto {
        override fun toString(): String = "Tool directory is not writable"
    }

    @Serializable
    public data class UninstallerProcessFailure(val reason: String) : UninstallResultDto {
        override fun toString(): String = "Uninstaller process failure: $reason"
    }

    @Serializable
    public data class Blocked(val by: String) : UninstallResultDto {
        override fun toString(): String = "Blocked by $by"
    }

    @Serializable
    public data class UnknownFailure(val reason: String) : UninstallResultDto {
        override fun toString(): String = "Failed to uninstall: $reason"
    }
}
