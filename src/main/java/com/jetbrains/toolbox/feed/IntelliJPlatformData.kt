/*
 * Holds the platform section of a feed entry as a kotlinx.serialization data class, mapping
 * snake_case keys such as vmoptions_content and default_xmx onto camelCase properties. Nested
 * values like IntelliJConfiguration, DefaultConfigDirectories and Flavor are decoded by their own
 * serializers. Every String here, including list elements and map keys, goes through
 * FeedInterningStringSerializer.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the input decodes to an empty string, list
 * or map, a default DefaultConfigDirectories, or null, instead of making decoding fail. The
 * nullable fields keep a missing key apart from an empty value. Private properties are still read
 * and written by the serializer, but code outside the class cannot access them.
 */
@Serializable
data class IntelliJPlatformData(
    @SerialName("product_code")
    val productCode: IntelliJProductCode = IntelliJProductCode(""),
    @SerialName("vmoptions")
    @Serializable(with = FeedInterningStringSerializer::class)
    private val vmoptions: String = "",
    @SerialName("vmoptions_content")
    @Serializable(with = FeedInterningStringSerializer::class)
    private val vmoptionsContent: String = "",
    @SerialName("user_vmoptions_path")
    @Serializable(with = FeedInterningStringSerializer::class)
    val userVmOptions: String = "",
    @SerialName("incompatible_vmoptions")
    val incompatibleVmoptions: List<
        @Serializable(with = FeedInterningStringSerializer::class)
        String,
        > = emptyList(),
    @SerialName("default_xmx")
    @Serializable(with = FeedInterningStringSerializer::class)
    private val defaultXmx: String = "",
    @SerialName("startup_wm_class")
    @Serializable(with = FeedInterningStringSerializer::class)
    val startupWmClass: String? = null,
    @SerialName("shell_script_name")
    @Serializable(with = FeedInterningStringSerializer::class)
    val shellScriptName: String? = null,
    @SerialName("config")
    val config: List<IntelliJConfiguration> = emptyList(),
    @SerialName("default_config_directories")
    val defaultConfigDirectories: DefaultConfigDirectories = DefaultConfigDirectories(),
    @SerialName("directory_patterns")
    val directoryPatterns: List<
        @Serializable(with = FeedInterningStringSerializer::class)
        String,
        > = emptyList(),
    @SerialName("java_path")
    @Serializable(with = FeedInterningStringSerializer::class)
    private val javaPath: String = "",
    @SerialName("toolbox_authenticated_plugins_url")
    private val toolboxAuthenticatedPluginsUrl: IntelliJAuthenticatedPluginsRepoInfo? = null,
    @SerialName("localization_plugins")
    val localizationPlugins: Map<
        @Serializable(with = FeedInterningStringSerializer::class)
        String,
        LocalizationPluginInfo,
        > = emptyMap(),
    @SerialName("flavors")
    val flavors: Collection<Flavor> = emptyList(),
)
