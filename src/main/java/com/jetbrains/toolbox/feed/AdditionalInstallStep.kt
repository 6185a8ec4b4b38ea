/*
 * Models one extra install step decoded from a feed: its id, whether it is required, optional
 * IntelliJ options and a list of commands, each returned with the step's environment variables
 * merged in.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so an entry with just an id decodes as a required step with no commands
 * or variables.
 */
@Serializable
data class AdditionalInstallStep(
    @Serializable(with = FeedInterningStringSerializer::class) val id: String,
    private val enabled: Boolean = true,
    private val progress: Progress = Progress(),
    val required: Boolean = true,
    @SerialName("commands") private val commands: List<Command> = emptyList(),
    @SerialName("intellij") val intellijOptions: IntelliJOptions? = null,
    val additionalEnvironmentVariables: Map<@Serializable(with = FeedInterningStringSerializer::class) String, @Serializable(with = FeedInterningStringSerializer::class) String> = emptyMap()
) {
    // Each command gets this step's environment variables on top of its own; the step's values win.
    fun getCommands(): List<Command> =
        commands.map { it.copy(additionalEnvironmentVariables = it.additionalEnvironmentVariables + additionalEnvironmentVariables) }
}
