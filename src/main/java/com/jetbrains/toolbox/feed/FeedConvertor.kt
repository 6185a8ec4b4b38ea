/*
 * Converts a version-1 feed into a version-2 feed by regrouping flat feed items into tools, then
 * versions, then builds, then per-OS distributions. For each application type, the item chosen by
 * findLatestOfBestQuality supplies the tool-level metadata. Items are ordered by major version and
 * quality through majorVersionThenQualityComparator, then split by version name and build number.
 * Each item's package becomes a Distribution whose arch filter is read from its cpu_arch
 * requirement by the archFilter property, and distributions within a build are ordered by
 * distributionsComparator. Patches are attached to the tool of their application type, and tools,
 * services and plugin hashes are collected into hash sets.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jetbrains.annotations.VisibleForTesting
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Used only by archFilter, to report missing or unrecognized cpu_arch requirements.
 */
private val logger: Logger = LoggerFactory.getLogger("com.jetbrains.toolbox.feed.FeedConvertor")

// Best quality first, then the newest build; the minimum of this order is the preferred item
private val feedItemsComparator = compareBy<RemoteFeedItem> { it.qualityOrder() }
    .reversed()
    .thenBy { it.build }
    .reversed()

/**
 * Arch-specific distributions (x64 only or arm64 only) rank 1 and sort ahead of ANY_ARCH at rank
 * 2; sortedWith is stable, so an x64 and an arm64 distribution keep their input order relative to
 * each other.
 */
@VisibleForTesting
private val distributionsComparator = compareBy<Distribution> {
    when (it.archFilter) {
        ArchFilter.ONLY_X64 -> 1
        ArchFilter.ONLY_ARM64 -> 1
        ArchFilter.ANY_ARCH -> 2
    }
}

/**
 * Because the whole chain is reversed, major version order sorts descending and the negated
 * quality order sorts ascending: keys (order 3, quality 2), (2, 0), (3, 1) come out of the sorted
 * map as (3, 1), (3, 2), (2, 0).
 */
private val majorVersionThenQualityComparator = compareBy<Pair<ApplicationMajorVersion, ApplicationQuality>> { (majorVersion, _) -> majorVersion.order }
    .thenBy { (_, quality) -> -quality.order }
    .reversed()

/**
 * recentProjects collects the file name from every config entry, while showSingleProject comes
 * only from the first entry and falls back to true when config is empty.
 */
private fun IntelliJPlatformData.toToolProperties(): IntelliJToolProperties {
    val productCode = productCode
    val shellScriptName = shellScriptName
    val directoryPatterns = directoryPatterns.toSet()
    val recentProjects = config.map { it.recentProjectsFilename }.toSet()
    val showSingleProject = config.firstOrNull()?.showSingleProject ?: true
    val flavors = flavors
    return IntelliJToolProperties(productCode, shellScriptName, directoryPatterns, recentProjects, showSingleProject, flavors)
}

/**
 * Build-level IntelliJ settings; incompatible VM options are deduplicated into a set.
 */
private fun IntelliJPlatformData.toBuildProperties(): IntelliJBuildProperties {
    return IntelliJBuildProperties(
            userVmOptions, incompatibleVmoptions.toSet(), defaultConfigDirectories, localizationPlugins)
}

/**
 * Reads requirements.cpu_arch, where $eq names the only supported arch and $ne names the excluded
 * one, so {"$ne": "arm64"} gives ONLY_X64. A $eq that is absent or not a JSON primitive falls
 * through to the $ne check. Every missing or unrecognized value yields ANY_ARCH, logged at debug
 * level when requirements or cpu_arch is absent and at warn level otherwise.
 */
val ApplicationPackage.archFilter: ArchFilter
    get() {
        val requirements = requirements
        if (requirements == null) {
            logger.debug("No requirements defined ({}), can't determine arch", url)
            return ArchFilter.ANY_ARCH
        }

        val cpuArch = requirements["cpu_arch"] as? JsonObject
        if (cpuArch == null) {
            logger.debug("No cpu_arch defined in `{}` ({}), can't determine arch", requirements, url)
            return ArchFilter.ANY_ARCH
        }

        when (val eq = (cpuArch["\$eq"] as? JsonPrimitive)?.content) {
            "x64" -> return ArchFilter.ONLY_X64
            "arm64" -> return ArchFilter.ONLY_ARM64
            null -> when (val ne = (cpuArch["\$ne"] as? JsonPrimitive)?.content) {
                "arm64" -> return ArchFilter.ONLY_X64
                "x64" -> return ArchFilter.ONLY_ARM64
                "x86" -> return ArchFilter.ANY_ARCH
                null -> {
                    logger.warn("No cpu_arch eq/ne defined in `{}` ({}), can't determine arch", requirements, url)
                    return ArchFilter.ANY_ARCH
                }
                else -> {
                    logger.warn("Unknown cpu_arch ne ({}) in `{}` ({}), can't determine arch", ne, requirements, url)
                    return ArchFilter.ANY_ARCH
                }
            }
            else -> {
                logger.warn("Unknown cpu_arch eq ({}) in `{}` ({}), can't determine arch", eq, requirements, url)
                return ArchFilter.ANY_ARCH
            }
        }
    }

fun FeedV1.toV2(): FeedV2 {
    // Patches are looked up per tool below, so patches whose application type has no feed item
    // never reach the output.
    val appTypeToPatches = this.patches.groupBy { it.applicationType }

    // Each application type becomes one Tool; groupBy never yields an empty group, so
    // findLatestOfBestQuality always receives at least one item.
    val tools = this.feedItems.groupBy { it.applicationType }
        .map { (appType, items) ->
            val latestBuildOfBestQuality = findLatestOfBestQuality(items)

            // Items with no major version or quality are grouped under orMax() and orDefault(),
            // and the sorted map fixes the order in which versions are added to toolVersions.
            val versions = items
                .groupBy { Pair(it.majorVersion.orMax(), it.quality.orDefault()) }
                .toSortedMap(majorVersionThenQualityComparator)
            val toolIcon = latestBuildOfBestQuality.icon

            val toolVersions = buildList {
                // A tool whose representative item is deprecated gets an empty version list,
                // though its patches are still built.
                if (latestBuildOfBestQuality.deprecated) return@buildList

                for ((majorVersionAndQuality, items) in versions) {
                    // Within one major-version and quality group, versions keep the order in which
                    // they first appear in the feed.
                    for ((version, allBuildsOfTheSameVersion) in items.groupBy { it.version }) {
                        // The item with the highest build supplies the version's metadata and the
                        // metadata of every build under it.
                        val rfi = allBuildsOfTheSameVersion.maxBy { it.build }
                        // Items sharing a build number are the per-OS packages of that build, each
                        // turned into one Distribution; whatsNew, released, expires and the other
                        // Build fields come from rfi, so every build of a version carries the same
                        // values.
                        val builds = allBuildsOfTheSameVersion.groupBy { it.build }.map { (buildNumber, buildsForOses) ->
                            val distributions = buildsForOses.map { buildForOs ->
                                val pkg = buildForOs.`package`

                                // Requirements are flattened to a map of maps of strings;
                                // jsonObject and jsonPrimitive throw IllegalArgumentException on
                                // other JSON shapes, and require throws for non-string primitives
                                // such as numbers, aborting the whole conversion.
                                val requirements = (pkg.requirements ?: emptyMap()).mapValues {
                                    it.value.jsonObject.mapValues {
                                        require(it.value.jsonPrimitive.isString) { "Failed requirement." }

                                        it.value.jsonPrimitive.content
                                    }
                                }

                                // File associations are only built when addToOpenWith is exactly
                                // true; null and false both give no support object.
                                val support = if (buildForOs.addToOpenWith != true) null else {
                                    FileAssociationsSupport(buildForOs.fileExtensions ?: emptySet(), buildForOs.argsForOpenWith)
                                }

                                // The IntelliJ platform's WM class takes precedence over the
                                // item's own value.
                                val startupWmClass = buildForOs.intelliJPlatform?.startupWmClass ?: buildForOs.startupWmClass
                                val buildProperties = buildForOs.intelliJPlatform?.toBuildProperties()

                                // An empty command string becomes null, and missing install and
                                // uninstall hooks are replaced by a default
                                // AdditionalInstallAction.
                                Distribution(
                                    platform = ToolPlatform(pkg.os),
                                    archFilter = pkg.archFilter,
                                    type = pkg.type,
                                    stripDirectories = pkg.stripDirectories,
                                    command = pkg.command.ifEmpty { null },
                                    arguments = pkg.arguments,
                                    embeddedClient = buildForOs.remoteDevelopment?.embeddedClient,
                                    downloadUrl = pkg.url,
                                    downloadSize = pkg.size,
                                    auth = pkg.auth,
                                    checksums = pkg.checksums,
                                    requirements = requirements,
                                    dotDesktopExtraEntries = pkg.dotDesktopExtraEntries,
                                    fileAssociationsSupport = support,
                                    startupWmClass = startupWmClass,
                                    intelliJProperties = buildProperties,
                                    postInstall = buildForOs.afterInstall ?: AdditionalInstallAction(),
                                    preUninstall = buildForOs.beforeUninstall ?: AdditionalInstallAction(),
                                    iconPath = pkg.iconPath
                                )
                            }
                                .sortedWith(distributionsComparator)

                            Build(
                                number = buildNumber,
                                whatsNew = rfi.whatsNew,
                                released = rfi.released,
                                expires = rfi.expires,
                                reSharperData = rfi.resharper,
                                remoteDevelopment = rfi.remoteDevelopment,
                                distributions = distributions
                            )
                        }

                        val dataUrl = rfi.icon

                        val toolVersion = ToolVersion(
                            name = version,
                            order = majorVersionAndQuality.first.order,
                            quality = majorVersionAndQuality.second.orDefault(),
                            majorVersion = majorVersionAndQuality.first.orMax(),
                            // Only keep a version icon that differs from the tool icon
                            icon = if (dataUrl != toolIcon) dataUrl else null,
                            whatsNew = rfi.whatsNew,
                            licensing = rfi.licensing,
                            builds = builds
                        )

                        add(toolVersion)
                    }
                }
            }

            // Patch fields are copied one to one; orEmpty gives an empty list for tools without
            // patches.
            val patches = appTypeToPatches[appType].orEmpty().map {
                Patch(
                    buildNumberFrom = it.buildFrom,
                    buildNumberTo = it.buildTo,
                    os = it.os,
                    type = it.type,
                    downloadUrl = it.url,
                    downloadSize = it.size,
                    auth = it.auth,
                    checksums = it.checksums,
                    command = it.command,
                    asserts = it.asserts
                )
            }

            // All tool-level fields come from the single representative item, so differing
            // metadata on other items of the same application type is ignored.
            Tool(
                applicationType = appType,
                name = latestBuildOfBestQuality.name,
                icon = toolIcon,
                supersedes = latestBuildOfBestQuality.supersedes,
                vendor = latestBuildOfBestQuality.vendor,
                description = latestBuildOfBestQuality.description,
                orderValue = latestBuildOfBestQuality.orderValue,
                launched = latestBuildOfBestQuality.launched,
                homeUrl = latestBuildOfBestQuality.homeUrl,
                activation = latestBuildOfBestQuality.activation,
                languages = latestBuildOfBestQuality.languages,
                licenseAgreement = latestBuildOfBestQuality.licenseAgreement,
                freeForNonCommercialUse = latestBuildOfBestQuality.freeForNonCommercialUse,
                productOverview = latestBuildOfBestQuality.productOverview,
                intelliJProperties = latestBuildOfBestQuality.intelliJPlatform?.toToolProperties(),
                toolVersions = toolVersions,
                patches = patches,
                uninstall = latestBuildOfBestQuality.uninstall,
                deprecated = latestBuildOfBestQuality.deprecated
            )
        }

    // Converting to hash sets drops tools, services and plugin hashes equal to one already
    // collected and discards list order; enterprise plugin hashes keep their map keys.
    return FeedV2(tools.toHashSet(), services.toHashSet(), enterprisePluginHashes.mapValues { it.value.toHashSet() })
}

/**
 * minWith over feedItemsComparator picks the smallest qualityOrder and, among ties, the largest
 * build: for (quality 1, build 100), (1, 200), (2, 300) it returns (1, 200). minWith throws on an
 * empty list.
 */
private fun findLatestOfBestQuality(feedItems: List<RemoteFeedItem>): RemoteFeedItem {
    return feedItems.minWith(feedItemsComparator)
}
