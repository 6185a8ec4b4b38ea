/*
 * Holds the metadata for one available build in a form that kotlinx.serialization can encode and
 * decode. The okio Path fields name OkioPathSerializer explicitly because okio's Path type has no
 * built-in serializer. Fields with default values may be left out of the input.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.feed.AdditionalInstallAction
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.Authenticator
import com.jetbrains.toolbox.feed.FileAssociationsSupport
import com.jetbrains.toolbox.feed.IntelliJBuildProperties
import com.jetbrains.toolbox.feed.ReSharperData
import com.jetbrains.toolbox.feed.RemoteChecksum
import com.jetbrains.toolbox.feed.WhatsNew
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.Serializable
import okio.Path

/**
 * Properties with defaults, such as supportsRemoteDevelopment, released and intelliJProperties,
 * may be missing from the input. If postInstall or preUninstall is absent, it gets a fresh
 * AdditionalInstallAction.
 */
@Serializable
data class AvailableBuild(
    val id: BuildNumber,
    val whatsNew: WhatsNew?,
    val type: ApplicationPackageType,
    val stripDirectories: Int,
    @Serializable(OkioPathSerializer::class) val command: Path?,
    val embeddedClient: EmbeddedClient? = null,
    val downloadUrl: String,
    val downloadSize: Long,
    val auth: Authenticator?,
    val checksums: List<RemoteChecksum>,
    val arguments: List<String>,
    val requirements: Map<String, Map<String, String>>,
    val dotDesktopExtraEntries: Map<String, String>,
    val supportsRemoteDevelopment: Boolean? = null,
    val fileAssociationsSupport: FileAssociationsSupport? = null,
    val startupWmClass : String? = null,
    val postInstall: AdditionalInstallAction = AdditionalInstallAction(),
    val preUninstall: AdditionalInstallAction = AdditionalInstallAction(),
    @Serializable(OkioPathSerializer::class) val iconPath: Path? = null,
    val released: LocalDateTime? = null,
    val expires: LocalDateTime? = null,
    val intelliJProperties: IntelliJBuildProperties? = null,
    val reSharperData: ReSharperData? = null,
) {
    /**
     * Wraps one nullable command path, encoded through the same OkioPathSerializer. The outer
     * embeddedClient field defaults to null, so the whole object may be absent.
     */
    @Serializable
    data class EmbeddedClient(
        @Serializable(OkioPathSerializer::class)
        val command: Path?,
    )

    /**
     * Declares no members; it is a singleton nested in the class and is referenced as
     * AvailableBuild.Factory.
     */
    object Factory
}
