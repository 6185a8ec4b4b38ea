/*
 * Holds the IntelliJ-specific channel settings, serialized as a ChannelExtension under the type
 * name "intellij".
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.feed.DefaultConfigDirectories
import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.IDEDirectories
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("intellij")
data class IntelliJChannelExtension(
    val defaultVmOptionsLocation: Boolean = true,
    val xmx: String? = null,
    val ideDirectories: IDEDirectories = IDEDirectories(),
    val localizationPluginFileName: String? = null,

    /**
     * Use this field to override the default config directories
     */
    val configDirectoriesOverride: DefaultConfigDirectories? = null,
) : ChannelExtension
