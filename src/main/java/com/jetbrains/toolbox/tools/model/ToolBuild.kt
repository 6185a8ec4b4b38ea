/*
 * Turns one remote feed entry into a ToolBuild by splitting its fields into tool-level,
 * version-level and build-level records. The factory fills in a missing quality or major version
 * from values the caller passes in. It also turns package paths into okio paths and reduces JSON
 * requirements to plain string maps. Builds sort by major-version order and then by build id, and
 * displayName joins the three parts into one label.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.feed.AdditionalInstallAction
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.FileAssociationsSupport
import com.jetbrains.toolbox.feed.IntelliJBuildProperties
import com.jetbrains.toolbox.feed.IntelliJPlatformData
import com.jetbrains.toolbox.feed.IntelliJToolProperties
import com.jetbrains.toolbox.feed.RemoteFeedItem
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okio.Path.Companion.toPath
import com.jetbrains.toolbox.platform.image.internal.ImageId

/**
 * Groups one tool, one version of it and one build of that version; kotlinx.serialization can
 * serialize it, and it sorts through COMPARATOR.
 */
@Serializable
data class ToolBuild(val tool: AvailableTool, val version: AvailableVersion, val build: AvailableBuild) : Comparable<ToolBuild> {

    companion object {
        /**
         * Sorts by majorVersion.order first; only builds with equal order are then ranked by
         * build.id's own natural ordering.
         */
        private val COMPARATOR = compareBy<ToolBuild> { it.version.majorVersion.order }.thenBy { it.build.id }
        fun of(
            remoteFeedItem: RemoteFeedItem,
            icon: ImageId?,
            fallbackQuality: ApplicationQuality,
            fallbackMajorVersion: ApplicationMajorVersion
        ): ToolBuild {
            // Holds the download package details, such as type, url, size, checksums and command,
            // that feed the AvailableBuild below.
            val ap = remoteFeedItem.`package`

            val tool =
                AvailableTool(
                    remoteFeedItem.applicationType,
                    remoteFeedItem.name,
                    remoteFeedItem.supersedes,
                    remoteFeedItem.vendor,
                    remoteFeedItem.description,
                    remoteFeedItem.orderValue,
                    remoteFeedItem.launched,
                    remoteFeedItem.homeUrl,
                    remoteFeedItem.activation,
                    remoteFeedItem.languages,
                    remoteFeedItem.licenseAgreement,
                    remoteFeedItem.freeForNonCommercialUse,
                    remoteFeedItem.productOverview,
                    remoteFeedItem.intelliJPlatform?.toToolProperties(),
                    remoteFeedItem.uninstall,
                    remoteFeedItem.deprecated
                )


            // Quality and major version come from the caller's fallbacks only when the feed entry
            // leaves them null.
            val version = AvailableVersion(
                remoteFeedItem.version, remoteFeedItem.quality ?: fallbackQuality,
                remoteFeedItem.majorVersion ?: fallbackMajorVersion, icon, remoteFeedItem.whatsNew, remoteFeedItem.licensing
            )

            val build =
                AvailableBuild(
                    remoteFeedItem.build,
                    remoteFeedItem.whatsNew,
                    ap.type,
                    ap.stripDirectories,
                    ap.command.nullIfEmpty?.toPath(),
                    remoteFeedItem.remoteDevelopment?.embeddedClient?.let { embedded ->
                        AvailableBuild.EmbeddedClient(embedded.command?.toPath())
                    },
                    ap.url,
                    ap.size,
                    ap.auth,
                    ap.checksums,
                    ap.arguments,
                    (ap.requirements ?: emptyMap()).mapValues {
                        // Each requirement value must be a JSON object, because jsonObject throws
                        // otherwise; for example {"os": {"arch": "x64"}} becomes a map from "os"
                        // to a map from "arch" to "x64".
                        it.value.jsonObject.mapValues { entry ->
                            require(entry.value.jsonPrimitive.isString)
                            entry.value.jsonPrimitive.content
                        }
                    },
                    ap.dotDesktopExtraEntries,
                    remoteFeedItem.remoteDevelopment?.canActAsRemoteHost ?: false,
                    FileAssociationsSupport(emptySet()),
                    postInstall = remoteFeedItem.afterInstall ?: AdditionalInstallAction(),
                    preUninstall = remoteFeedItem.beforeUninstall ?: AdditionalInstallAction(),
                    iconPath = ap.iconPath?.toPath(),
                    released = remoteFeedItem.released,
                    expires = remoteFeedItem.expires,
                    intelliJProperties = remoteFeedItem.intelliJPlatform?.toBuildProperties(),
                    reSharperData = remoteFeedItem.resharper,
                )
            // The same whatsNew value goes into both the version and the build.
            return ToolBuild(tool, version, build)
        }

        /**
         * Collects recent-project filenames from every config entry into a set, which drops
         * duplicates. showSingleProject is read from the first config entry only and is true when
         * there is no config.
         */
        private fun IntelliJPlatformData.toToolProperties() =
            IntelliJToolProperties(
                productCode = productCode,
                shellScriptName = shellScriptName,
                directoryPatterns = directoryPatterns.toSet(),
                recentProjectsFilenames = config.map { it.recentProjectsFilename }.toSet(),
                showSingleProject = config.firstOrNull()?.showSingleProject ?: true,
                flavors = flavors
            )

        /**
         * Turns the incompatible VM options into a set, so repeated options collapse into one.
         */
        private fun IntelliJPlatformData.toBuildProperties() =
            IntelliJBuildProperties(
                userVmOptionsPath = userVmOptions,
                incompatibleVmOptions = incompatibleVmoptions.toSet(),
                defaultConfigDirectories = defaultConfigDirectories,
                localizationPlugins = localizationPlugins
            )
    }

    object Factory

    /**
     * For tool "Tool", version "1.0" and build id "100", gives "Tool 1.0 (100)".
     */
    val displayName: String
        get() {
            return "${tool.name} ${version.name} (${build.id})"
        }

    /**
     * Returns 0 when major-version order and build id match, even if the other fields differ, so
     * equals and compareTo can disagree.
     */
    override fun compareTo(other: ToolBuild): Int {
        return COMPARATOR.compare(this, other)
    }
}
