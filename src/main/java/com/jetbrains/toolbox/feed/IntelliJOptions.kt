/*
 * Holds product launch settings read from the feed: directories to copy into or create in a
 * temporary directory, extra VM option text, and the name of a VM options environment variable.
 * Every field defaults when its key is absent.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IntelliJOptions(
    // optional list of paths to copy into a temporary directory
    @SerialName("temporary_copy_directories")
    private val directoriesToCopy: List<DirectoryPath> = emptyList(),

    // optional list of paths to create in a temporary directory
    @SerialName("temporary_new_directories")
    private val directoriesToCreate: List<DirectoryPath> = emptyList(),

    @SerialName("additional_vmoptions_content")
    @Serializable(with = FeedInterningStringSerializer::class)
    private val rawAdditionalVmoptionsContent: String = "",

    @SerialName("templated_additional_vmoptions_content")
    @Serializable(with = FeedInterningStringSerializer::class)
    private val templatedAdditionalVmoptionsContent: String = "",

    @SerialName("vmoptions_environment_variable")
    @Serializable(with = FeedInterningStringSerializer::class)
    val vmoptionsEnvironmentVariable: String = ""
) {
    /**
     * Blank parts are dropped before joining with one space, so raw "-Xmx2g" with a blank template
     * gives "-Xmx2g", and both blank give "". Only the templated part goes through substitute with
     * the caller's mappings.
     */
    fun additionalVmoptionsContent(mappings: Map<String, String>): String =
        listOfNotNull(rawAdditionalVmoptionsContent.takeUnless { it.isBlank() },
               templatedAdditionalVmoptionsContent.takeUnless { it.isBlank() }?.let { content ->
                   content.substitute(mappings)
               }).joinToString(separator = " ")
}
