/*
 * Defines the persisted record of an installed tool and helpers that build its display name.
 * InstalledTool implements EphemeralTool and is encoded with kotlinx serialization, using custom
 * serializers for image ids and okio paths. Both name helpers return the channel's custom name
 * whenever it is non-null, and fall back to the tool's own name otherwise.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.feed.AdditionalInstallAction
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.FileAssociationsSupport
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.tools.image.PersistentImageIdSerializer
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonNames
import okio.Path

/**
 * Limit the number of past channel histories
 */
const val CHANNEL_HISTORY_LIMIT = 10

/**
 * Returns a string of the tool name or the custom name, if set
 */
fun displayNameWithoutVersion(channel: Channel, tool: EphemeralTool): String = channel.customName ?: tool.toolName

/**
 * Returns a string of the tool name and version,
 * or the custom name, if set
 */
fun displayNameWithVersion(channel: Channel, tool: EphemeralTool): String = channel.customName ?: "${tool.toolName} ${tool.versionName}"
/**
 * Without this JvmName, the extension would compile to a static method with the same JVM signature
 * (Channel, EphemeralTool) as the top-level function above, and the two would clash. With no
 * custom name, toolName "X" and versionName "1.2" give "X 1.2".
 */
@JvmName("channelDisplayNameWithVersion")
fun Channel.displayNameWithVersion(tool: EphemeralTool): String = displayNameWithVersion(this, tool)

/**
 * Because childTools is Transient, it is never written and always decodes as empty. JsonNames also
 * accepts the keys launchCommand and launchArguments for the two launch defaults. Fields with
 * defaults may be absent from the input.
 */
@Serializable
data class InstalledTool(
    override val toolId: ApplicationType,
    override val toolName: String,
    @Serializable(with = PersistentImageIdSerializer::class) override val icon: ImageId?,
    @Serializable(with = PersistentImageIdSerializer::class) val bundledIcon: ImageId? = null,
    override val versionName: String,
    val majorVersion: ApplicationMajorVersion?,
    val majorVersionReleaseDate: LocalDate? = null,
    val salesCode: String? = null,
    override val buildNumber: BuildNumber,
    override val ordinalBuildNumber: BuildNumber?,
    @Serializable(with = OkioPathSerializer::class)
    @JsonNames("launchCommand")
    val launchCommandDefault: Path?,
    @JsonNames("launchArguments")
    val launchArgumentsDefault: List<String> = emptyList(),
    val supportsRemoteDevelopment: Boolean?,
    @Serializable(with = OkioPathSerializer::class)
    val javaPath: Path?,
    val propertiesDetected: Boolean,
    val fileAssociationsSupport: FileAssociationsSupport? = null,
    val postInstall: AdditionalInstallAction = AdditionalInstallAction(),
    val preUninstall: AdditionalInstallAction = AdditionalInstallAction(),
    @Transient
    val childTools: List<ChildTool> = emptyList(),
    override val extensions: List<ToolExtension> = emptyList(),
) : EphemeralTool {
    object Factory
}
