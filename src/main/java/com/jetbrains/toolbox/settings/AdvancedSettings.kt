package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.openssh.SshExecutable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Stored keys come from the SerialName values, not property names, so renaming a property is safe
 * but changing a key loses saved values. Absent keys fall back to the defaults shown.
 */
@Serializable
data class AdvancedSettings(
    @SerialName("build_for_installed")
    val showInstalledBuild: Boolean = false,
    /**
     * Whether to allow patches
     */
    @SerialName("allow_patches")
    val allowPatches: Boolean = true,
    /**
     * Whether to submit exceptions automatically
     */
    @SerialName("submit_exceptions_automatically")
    val submitExceptionsAutomatically: Boolean = true,
    /**
     * How verbose HTTP logging is
     */
    @SerialName("http_logging_verbosity")
    val httpLoggingVerbosity: HttpLoggingVerbosity = HttpLoggingVerbosity.None,
    /**
     * Name of the API key header
     */
    @SerialName("api_key_header_name")
    val apiKeyHeader: String = "",
    /**
     * The ssh executable selected by the user
     */
    @SerialName("user_selected_ssh_executable")
    val userSelectedSshExecutable: SshExecutable? = null,
    /**
     * The logging level
     */
    @SerialName("log_level")
    val logLevel: String? = null
)
