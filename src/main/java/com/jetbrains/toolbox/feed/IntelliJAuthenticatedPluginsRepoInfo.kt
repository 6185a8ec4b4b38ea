package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Describes an authenticated plugins repository reference.
 */
@Serializable
data class IntelliJAuthenticatedPluginsRepoInfo (
    @Serializable(FeedInterningStringSerializer::class)
    @SerialName("base_url")
    val baseUrl: String,
    @Serializable(FeedInterningStringSerializer::class)
    @SerialName("plugins_xml_relative_path")
    val pluginsXmlRelativePath: String,

    @SerialName("auth")
    val auth: Authenticator? = null,

    @SerialName("vm_options_add")
    val vmOptionsToAdd: List<@Serializable(FeedInterningStringSerializer::class) String> = emptyList(),
    @SerialName("vm_options_remove_prefix")
    val vmOptionsPrefixesToRemove: List<@Serializable(FeedInterningStringSerializer::class) String> = emptyList(),
)
