/*
 * Turns IDE installations found on disk into tool instances, and keeps stored instances in step
 * with later detections and the product feed. The product info of a detected installation is
 * matched to a feed tool by vendor, product code, flavors and data directory name. It is then
 * matched to a feed version by build number, name and prefix, and the result seeds both an
 * installed tool and a channel. The update paths first lay fresh product-info values over the
 * stored tool, then merge feed data depending on whether properties were detected, and finally
 * refresh the IntelliJ and client extensions. Model values are changed through copy, so each
 * method returns a new value instead of changing its input.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.AdditionalInstallAction
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.BuildMapper
import com.jetbrains.toolbox.feed.Flavor
import com.jetbrains.toolbox.feed.FlavorId
import com.jetbrains.toolbox.getExpanded
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.intellij.IntelliJDefaultDirectoryProvider
import com.jetbrains.toolbox.intellij.IntelliJToolExtension
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.getCustomVmOptionsPath
import com.jetbrains.toolbox.intellij.vmoptions.getDefaultVmOptionsPath
import com.jetbrains.toolbox.intellij.vmoptions.getIDEDirectories
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.shell.ShellLaunchersToolExtensionFactory
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelHistory
import com.jetbrains.toolbox.tools.model.ClientToolExtension
import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ProductInfo
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.UpdateFilter
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * Keeps no mutable state of its own. The collaborators convert icons, read VM options, map build
 * numbers and supply default IntelliJ directories. The OS type picks the product-info base path
 * and decides whether channel names are derived at all.
 */
class ToolInstanceHelperImpl(
  private val imageManager: ImageManager,
  private val clock: Clock,
  private val os: OS.Type,
  private val vmOptionsManager: VmOptionsManager,
  private val shellLaunchersExtensionFactory: ShellLaunchersToolExtensionFactory,
  private val fileSystem: FileSystem,
  private val buildMapper: BuildMapper,
  private val intelliJDefaultDirectoryProvider: IntelliJDefaultDirectoryProvider
) : ToolInstanceHelper {

  /**
   * Matches a bare version suffix such as "2.3" or "2.3 EAP". A Mac bundle named only with the
   * tool name plus such a suffix gets no custom channel name.
   */
  private val versionSuffixRegex = Regex(pattern = """\d+(\.\d+)*( (EAP|RC|Patch|Preview|Canary|Beta))?""")

  /**
   * Launcher and Java paths in product info are resolved against this base. On Mac, "../MacOS/foo"
   * becomes "Contents/Resources/../MacOS/foo", which normalizes to "Contents/MacOS/foo".
   */
  private val relativeProductInfoPath = when (os) {
    OS.Type.Windows, OS.Type.Linux -> ".".toPath()
    OS.Type.Mac -> "Contents/Resources/".toPath()
  }

  /**
   * Parses release dates written as digits with no separators, so "20240115" becomes 2024-01-15.
   */
  private val majorReleaseDateFormat = LocalDate.Format {
    year();monthNumber();dayOfMonth()
  }

  /**
   * Returns null when no feed tool matches the product info. The installed tool is built before
   * the channel because the channel's IntelliJ extension reads the tool's default VM options path.
   */
  override suspend fun createToolInstanceFromDetected(
    detectedToolInstance: DetectedToolInstance,
    availableTools: AvailableTools
  ): ToolInstance? {
    val tool = availableTools.findTool(detectedToolInstance.productInfo)
    if (tool == null) {
      Logger.warn("No matching available tool found for '${detectedToolInstance.installationDirectory}'")
      return null
    }
    val installedTool = createInstalledTool(
      detectedToolInstance = detectedToolInstance,
      toolWithVersions = tool
    )
    val channel = createChannel(
      detectedToolInstance = detectedToolInstance,
      feedToolWithVersions = tool,
      installedTool = installedTool
    )
    return ToolInstance(channel = channel, tool = installedTool)
  }

  private suspend fun createInstalledTool(
    detectedToolInstance: DetectedToolInstance,
    toolWithVersions: ToolWithVersions
  ): InstalledTool {
    val feedToolVersion = toolWithVersions.findVersion(detectedToolInstance.productInfo)
    // The build is searched across every feed version, so it can belong to a different version
    // than the one findVersion picked. Only the first match is kept.
    val feedToolVersionBuild = toolWithVersions.versions
      .flatMap { version -> version.builds.filter { it.id == detectedToolInstance.productInfo.buildNumber } }
      .firstOrNull()

    return createInstalledTool(
      detectedToolInstance = detectedToolInstance,
      availableTool = toolWithVersions.tool,
      version = feedToolVersion,
      build = feedToolVersionBuild
    )
  }

  /**
   * Builds a tool from detection plus optional feed data and marks it propertiesDetected. Detected
   * values win for build number, paths and release date. Version name, major version and licensing
   * come from the feed version when one is given.
   */
  override suspend fun createInstalledTool(
    detectedToolInstance: DetectedToolInstance,
    availableTool: AvailableTool,
    version: AvailableVersion?,
    build: AvailableBuild?
  ): InstalledTool {
    val detectedProductInfo = detectedToolInstance.productInfo
    // An icon converted from the installation takes priority over the feed version's icon.
    val icon = detectedToolInstance.iconPath?.let {
      imageManager.convert(it)
    } ?: version?.icon


    // Only the first launch entry is used, and its launcher path is resolved against the
    // OS-specific base.
    val launchCommand = detectedProductInfo.launch.firstOrNull()?.launcherPath
      ?.let { launcherPath ->
        relativeProductInfoPath.resolve(launcherPath.toPath())?.normalized()
      }
    // Directories derived from product info are combined via override with the feed build's
    // defaults. A null result leaves out the IntelliJ tool extension below.
    val defaultIDEDirectories = intelliJDefaultDirectoryProvider.directories(detectedProductInfo)
      .override(build?.intelliJProperties?.defaultConfigDirectories)

    // Optional extensions are built as nullable entries and then filtered. The IntelliJ one needs
    // default directories, and the client one needs an embedded client in the feed build. The
    // client command falls back to the installation's launcher. Blank sales codes are stored as
    // null.
    return InstalledTool(
      toolId = availableTool.applicationType,
      toolName = availableTool.name,
      versionName = version?.name ?: detectedProductInfo.version,
      majorVersion = version?.majorVersion,
      buildNumber = detectedProductInfo.buildNumber,
      ordinalBuildNumber = buildMapper.getOrdinalBuildNumber(
        availableTool.applicationType,
        detectedProductInfo.buildNumber
      ),
      majorVersionReleaseDate = getMajorReleaseDateOrNull(detectedProductInfo) ?: version?.licensing?.releaseDate,
      salesCode = version?.licensing?.salesCode?.takeIf { it.isNotBlank() },
      javaPath = detectedProductInfo.launch.firstOrNull()?.javaExecutablePath
        ?.let { relativeProductInfoPath.resolve(it.toPath())?.normalized() },
      launchCommandDefault = launchCommand,
      propertiesDetected = true,
      supportsRemoteDevelopment = build?.supportsRemoteDevelopment,
      fileAssociationsSupport = build?.fileAssociationsSupport,
      postInstall = build?.postInstall ?: AdditionalInstallAction(),
      preUninstall = build?.preUninstall ?: AdditionalInstallAction(),
      extensions = listOf(
        defaultIDEDirectories?.let {
          IntelliJToolExtension(productCode = detectedProductInfo.productCode, defaultConfigDirectories = it)
        },
        shellLaunchersExtensionFactory.createFrom(availableTool),
        build?.embeddedClient?.let { embeddedClient ->
          ClientToolExtension(clientLaunchCommand = embeddedClient.command ?: launchCommand)
        }
      ).filterNotNull(),
      icon = icon
    )
  }

  /**
   * Returns null both when the field is absent and when it fails to parse, so callers fall back to
   * the feed's release date. A parse failure is logged, not thrown.
   */
  private fun getMajorReleaseDateOrNull(productInfo: ProductInfo): LocalDate? {
    return productInfo.majorVersionReleaseDate?.let { date ->
      try {
        LocalDate.parse(date, majorReleaseDateFormat)
      } catch (e: Exception) {
        Logger.warn(e, "Failed to parse major version release date: $date")
        null
      }
    }
  }

  private suspend fun createChannel(
    detectedToolInstance: DetectedToolInstance,
    feedToolWithVersions: ToolWithVersions,
    installedTool: InstalledTool
  ): Channel {
    val feedToolVersion = feedToolWithVersions.findVersion(detectedToolInstance.productInfo)
    val appName = detectedToolInstance.installationDirectory.name.removeSuffix(".app")
    // Only Mac bundle names yield a channel name. For tool "Foo", "Foo 2.3 EAP.app" strips to "2.3
    // EAP", which matches the suffix pattern, so it gets no name. "Foo Work.app" keeps "Foo Work".
    val channelName = when (os) {
      OS.Type.Mac -> when {
        // removePrefix leaves the string unchanged when the prefix is absent, so a bundle named
        // just "2.3.app" also gets no name.
        feedToolWithVersions.tool.name == appName -> null
        (appName.removePrefix(feedToolWithVersions.tool.name + " ")).matches(versionSuffixRegex) -> null
        else -> appName
      }

      OS.Type.Windows, OS.Type.Linux -> null
    }
    // The update filter starts at the matched version's quality, or is the default filter when no
    // version matched.
    val updateFilter = when (feedToolVersion) {
      null -> UpdateFilter()
      else -> UpdateFilter(quality = feedToolVersion.quality)
    }

    // qualityFilterDetected lets updateChannel raise this filter later. installedAt is stamped
    // with the current clock time.
    return Channel(
      installationDirectory = detectedToolInstance.installationDirectory,
      customName = channelName,
      qualityFilterDetected = true,
      history = ChannelHistory(source = InstallSource.Detected, installedAt = clock.now()),
      updateFilter = updateFilter
    ).updateIntelliJExtension(installedTool, feedToolWithVersions)
  }

  /**
   * Feed tools without IntelliJ properties lose any IntelliJ channel extension, and a channel that
   * already has one is returned untouched. Otherwise one is added, reading Xmx and IDE directories
   * from the custom VM options file when it exists, else from the tool's default VM options path.
   */
  private suspend fun Channel.updateIntelliJExtension(installedTool: InstalledTool, feedToolWithVersions: ToolWithVersions): Channel {
    if (feedToolWithVersions.tool.intelliJProperties == null) {
      return copy(
        extensions = extensions.filterNot { it is IntelliJChannelExtension }
      )
    } else if (extensions.none { it is IntelliJChannelExtension }.not()) {
      return this
    }

    // The custom path is computed from the channel, while the default path comes from the
    // installed tool.
    val usesCustomVmOptionsPath = fileSystem.exists(getCustomVmOptionsPath(this))
    val vmOptionsPath =
      if (usesCustomVmOptionsPath) getCustomVmOptionsPath(this) else installedTool.getDefaultVmOptionsPath()
    // With no VM options path there is no provider, so xmx stays null and the directories fall
    // back to the no-argument IDEDirectories().
    val provider = vmOptionsPath?.let { vmOptionsManager.createProvider(it) }

    return copy(
      extensions = extensions + IntelliJChannelExtension(
        defaultVmOptionsLocation = !usesCustomVmOptionsPath,
        xmx = provider?.xmx?.value,
        ideDirectories = provider?.getIDEDirectories() ?: IDEDirectories()
      )
    )
  }

  /**
   * Without a feed tool the channel is returned as is, skipping even the IntelliJ extension pass.
   */
  private suspend fun updateChannel(
    channel: Channel,
    detectedToolInstance: DetectedToolInstance?,
    feedToolWithVersions: ToolWithVersions?,
    installedTool: InstalledTool
  ): Channel {
    if (feedToolWithVersions == null) {
      return channel
    }
    return channel
      .let { detectedChannel ->
        if (detectedChannel.qualityFilterDetected && detectedToolInstance != null) {
          when (val feedToolVersion = feedToolWithVersions.findVersion(detectedToolInstance.productInfo)) {
            null -> detectedChannel
            else -> {
              // The filter is only ever raised, and only for filters that came from detection.
              // With the current quality at order 1 and the detected version at order 2, it
              // becomes order 2. A detected order of 0 leaves it unchanged.
              if (feedToolVersion.quality.order > detectedChannel.updateFilter.quality.order) {
                detectedChannel.copy(updateFilter = UpdateFilter(quality = feedToolVersion.quality))
              } else {
                detectedChannel
              }
            }
          }

        } else {
          detectedChannel
        }
      }
      .updateIntelliJExtension(installedTool, feedToolWithVersions)
  }

  /**
   * Rebuilds a tool from a specific feed build. Detected product info refreshes paths and build
   * data when available; otherwise the feed build's command becomes the default launch command.
   * Feed fields then overwrite the rest, and propertiesDetected is cleared.
   */
  override suspend fun updateToolFromToolBuildAndDetected(
    tool: InstalledTool,
    toolBuild: ToolBuild,
    detectedToolInstance: DetectedToolInstance?
  ): InstalledTool {
    val feedVersion = toolBuild.version
    val feedBuild = toolBuild.build

    val existingTool =
      if (detectedToolInstance != null) tool.updateFromProductInfo(detectedToolInstance.productInfo, detectedToolInstance.iconPath) else null
    val updatedTool = existingTool ?: tool.copy(launchCommandDefault = feedBuild.command)

    // The icon is always taken from the feed version here, replacing any icon converted by
    // updateFromProductInfo. An existing release date is kept over the feed's.
    return updatedTool
      .copy(
        toolId = toolBuild.tool.applicationType,
        toolName = toolBuild.tool.name,
        icon = feedVersion.icon,
        versionName = feedVersion.name,
        majorVersion = feedVersion.majorVersion,
        majorVersionReleaseDate = updatedTool.majorVersionReleaseDate ?: feedVersion.licensing?.releaseDate,
        buildNumber = feedBuild.id,
        supportsRemoteDevelopment = feedBuild.supportsRemoteDevelopment,
        propertiesDetected = false,
        fileAssociationsSupport = feedBuild.fileAssociationsSupport,
        postInstall = feedBuild.postInstall,
        preUninstall = feedBuild.preUninstall
      )
      .let { toolWithFeedData ->
        if (toolWithFeedData.extensions.any { it is ClientToolExtension }) {
          // Every existing client extension is replaced, and one is appended if none exists, so
          // the result always carries a client extension. Its command is null when the feed build
          // has no embedded client.
          toolWithFeedData.copy(
            extensions = toolWithFeedData.extensions.map { extension ->
              when (extension) {
                is ClientToolExtension -> ClientToolExtension(
                  clientLaunchCommand = feedBuild.embeddedClient?.let { it.command ?: updatedTool.launchCommandDefault }
                )
                else -> extension
              }
            }
          )
        } else {
          toolWithFeedData.copy(
            extensions = toolWithFeedData.extensions + ClientToolExtension(
              clientLaunchCommand = feedBuild.embeddedClient?.let { it.command ?: updatedTool.launchCommandDefault }
            )
          )
        }
      }
  }

  /**
   * Looks the feed tool up by product info when the instance was detected again, otherwise by the
   * stored tool id. Tool and channel are then updated separately.
   */
  override suspend fun updateToolInstanceFromDetectedAndAvailable(
    toolInstance: ToolInstance,
    detectedToolInstance: DetectedToolInstance?,
    availableTools: AvailableTools
  ): ToolInstance {
    val feedToolWithVersions =
      if (detectedToolInstance != null) {
        availableTools.findTool(detectedToolInstance.productInfo)
      } else {
        availableTools.findTool(toolInstance.tool.toolId)
      }

    val tool = toolInstance.tool
    val updatedInstalledTool = updateInstalledTool(
      installedTool = tool,
      detectedToolInstance = detectedToolInstance,
      feedToolWithVersions = feedToolWithVersions
    )

    // The channel is given the tool as it was before this update, so any default VM options path
    // comes from the pre-update tool.
    return toolInstance.copy(
      tool = updatedInstalledTool,
      channel = updateChannel(
        channel = toolInstance.channel,
        detectedToolInstance = detectedToolInstance,
        feedToolWithVersions = feedToolWithVersions,
        installedTool = tool
      )
    )
  }

  /**
   * Works in stages, each of which can return early: a product-info overlay only; a full rebuild
   * on build change; an icon-only refresh for feed-sourced tools that are already filled; a
   * licensing and remote-development fill-in for other feed-sourced tools; and a full feed merge
   * for tools whose properties were detected.
   */
  private suspend fun updateInstalledTool(
    installedTool: InstalledTool,
    detectedToolInstance: DetectedToolInstance?,
    feedToolWithVersions: ToolWithVersions?
  ): InstalledTool {
    // A fresh detection lays product-info values over the tool; without one, the stored tool is
    // the baseline.
    val minimalToolUpdate =
      if (detectedToolInstance != null) {
        installedTool.updateFromProductInfo(detectedToolInstance.productInfo, detectedToolInstance.iconPath)
      } else {
        null
      } ?: installedTool

    if (feedToolWithVersions == null) {
      return minimalToolUpdate
    }

    // A different build was detected: rebuild the tool from the detected data
    if (detectedToolInstance != null && detectedToolInstance.productInfo.buildNumber != installedTool.buildNumber) {
      return createInstalledTool(
        detectedToolInstance = detectedToolInstance,
        toolWithVersions = feedToolWithVersions
      )
    }

    // Matched by product info when detected, otherwise by stored build number and version name,
    // with no prefix fallback.
    val feedToolVersion = if (detectedToolInstance != null) {
      feedToolWithVersions.findVersion(detectedToolInstance.productInfo)
    } else {
      feedToolWithVersions.findVersion(installedTool)
    }

    // The icon falls back from the current icon to the matched version's icon, then to the stable
    // version's icon.
    val icon = minimalToolUpdate.icon ?: feedToolVersion?.icon ?: feedToolWithVersions.stableVersionWithBuilds.version.icon

    // A feed-sourced tool that already knows its remote-development support only gets its icon
    // refreshed.
    if (!installedTool.propertiesDetected && installedTool.supportsRemoteDevelopment != null) {
      return minimalToolUpdate.copy(
        icon = icon
      )
    }

    // A build is found only when there is a detected instance; without one this is null.
    val feedToolVersionBuild = feedToolWithVersions.versions
      .flatMap { version ->
        version.builds.filter {
          detectedToolInstance?.productInfo?.buildNumber?.let { buildNumber -> it.id == buildNumber } ?: false
        }
      }
      .firstOrNull()

    val tool = feedToolWithVersions.tool

    // Feed-sourced tools keep their version data. Only release date, sales code and
    // remote-development support are filled from the feed, and the stored release date wins.
    if (!installedTool.propertiesDetected) {
      return minimalToolUpdate.copy(
        icon = icon,
        majorVersionReleaseDate = installedTool.majorVersionReleaseDate ?: feedToolVersion?.licensing?.releaseDate,
        salesCode = feedToolVersion?.licensing?.salesCode ?: minimalToolUpdate.salesCode,
        supportsRemoteDevelopment = feedToolVersionBuild?.supportsRemoteDevelopment
      )
    }

    // Example: stored name "1.2 Beta", feed match "1.2", no feed version named "1.2 Beta", and
    // product info says "1.2". The stored name differs from product info, so "1.2 Beta" is kept.
    // Had any feed version been named "1.2 Beta", the feed's "1.2" would be used instead.
    val updatedVersionName = when {
      feedToolVersion != null && feedToolVersion.name != installedTool.versionName -> {
        val isLocalVersionNameAvailableInVersions =
          feedToolWithVersions.versions.any { it.version.name == installedTool.versionName }
        if (isLocalVersionNameAvailableInVersions) {
          feedToolVersion.name
        } else {
          // if we found a more accurate version stored in local version name, use it, otherwise, play it safe and rely on the feed data
          if (installedTool.versionName != detectedToolInstance?.productInfo?.version) {
            installedTool.versionName
          } else {
            feedToolVersion.name
          }
        }
      }

      else -> installedTool.versionName
    }

    // Feed directories come only from the build matched by the detected build number.
    val feedDefaultConfigDirectories = feedToolVersionBuild?.intelliJProperties?.defaultConfigDirectories
    val toolDefaultConfigDirectories = minimalToolUpdate.intellijExtension?.defaultConfigDirectories
    val productCode = tool.intelliJProperties?.productCode
    // Config directories from the feed are only applied when the tool doesn't define its own
    val updatedIntelliJExtension =
      if (feedDefaultConfigDirectories != null && toolDefaultConfigDirectories == null) {
        // An existing extension keeps its product code and takes the feed directories. Otherwise a
        // new extension takes the feed tool's product code.
        minimalToolUpdate.intellijExtension?.copy(
          defaultConfigDirectories = feedDefaultConfigDirectories,
          productCode = minimalToolUpdate.intellijExtension?.productCode ?: productCode
        ) ?: IntelliJToolExtension(defaultConfigDirectories = feedDefaultConfigDirectories, productCode = productCode)
      } else {
        minimalToolUpdate.intellijExtension
      }

    // Without a detected instance feedToolVersionBuild is null. File associations and
    // remote-development support then become null, and the install actions become no-argument
    // AdditionalInstallAction() values.
    return minimalToolUpdate
      .copy(
        toolId = feedToolWithVersions.tool.applicationType,
        icon = icon,
        versionName = updatedVersionName,
        majorVersion = when {
          // The major version stays as stored only while a stored value exists and the version
          // name is unchanged. Otherwise the matched feed version's major version is used.
          feedToolVersion != null -> when {
            installedTool.majorVersion != null && updatedVersionName == installedTool.versionName -> installedTool.majorVersion
            else -> feedToolVersion.majorVersion
          }

          else -> installedTool.majorVersion
        },
        fileAssociationsSupport = feedToolVersionBuild?.fileAssociationsSupport,
        postInstall = feedToolVersionBuild?.postInstall ?: AdditionalInstallAction(),
        preUninstall = feedToolVersionBuild?.preUninstall ?: AdditionalInstallAction(),
        supportsRemoteDevelopment = feedToolVersionBuild?.supportsRemoteDevelopment,
        salesCode = feedToolVersion?.licensing?.salesCode ?: minimalToolUpdate.salesCode
      )
      .let { updatedInstalledTool ->
        if (updatedIntelliJExtension != null) {
          // Every IntelliJ tool extension is replaced by the merged one, or the merged one is
          // appended when none exists.
          if (updatedInstalledTool.extensions.any { it is IntelliJToolExtension }) {
            updatedInstalledTool.copy(
              extensions = updatedInstalledTool.extensions.map {
                when (it) {
                  is IntelliJToolExtension -> updatedIntelliJExtension
                  else -> it
                }
              }
            )
          } else {
            updatedInstalledTool.copy(
              extensions = updatedInstalledTool.extensions + updatedIntelliJExtension
            )
          }
        } else {
          updatedInstalledTool
        }
      }
      .let { updatedInstalledTool ->
        if (updatedInstalledTool.extensions.any { it is ClientToolExtension }) {
          // Uses the same replace-or-append rule as updateToolFromToolBuildAndDetected, so a
          // client extension is always present afterward. Its command is null when the matched
          // build has no embedded client.
          updatedInstalledTool.copy(
            extensions = updatedInstalledTool.extensions.map { extension ->
              when (extension) {
                is ClientToolExtension -> ClientToolExtension(
                  clientLaunchCommand = feedToolVersionBuild?.embeddedClient?.let { it.command ?: minimalToolUpdate.launchCommandDefault }
                )

                else -> extension
              }
            }
          )
        } else {
          updatedInstalledTool.copy(
            extensions = updatedInstalledTool.extensions
              + ClientToolExtension(
                clientLaunchCommand = feedToolVersionBuild?.embeddedClient?.let { it.command ?: minimalToolUpdate.launchCommandDefault }
              )
          )
        }
      }
  }

  private fun ToolWithVersions.findVersion(productInfo: ProductInfo): AvailableVersion? {
    return findVersion(buildNumber = productInfo.buildNumber, version = productInfo.version, versionPrefix = productInfo.versionPrefix)
  }

  /**
   * Stored tools carry no prefix, so matching stops after build number and name.
   */
  private fun ToolWithVersions.findVersion(installedTool: InstalledTool): AvailableVersion? {
    return findVersion(buildNumber = installedTool.buildNumber, version = installedTool.versionName, versionPrefix = null)
  }

  private fun ToolWithVersions.findVersion(buildNumber: BuildNumber, version: String?, versionPrefix: String?): AvailableVersion? {
    // Prefer a version containing the exact build number with a matching name, then any version containing
    // the build number, then a version with a matching name, and finally a version starting with the prefix
    val toolVersions = versions
      .map { it.version }
      .sortedBy { it.quality.order }
    val toolVersionsWithCorrectBuild = versions
      .filter { toolVersion -> toolVersion.builds.any { it.id == buildNumber } }
      .map { it.version }
      .sortedBy { it.quality.order }

    // Example: build B appears in versions "X" (order 2) and "Y" (order 0). With name "X" the
    // result is X; with name "Z" it is Y, the lowest quality order. Ties keep feed order because
    // sortedBy is stable. The result is null when nothing matches.
    return toolVersionsWithCorrectBuild.firstOrNull { it.name == version }
      ?: toolVersionsWithCorrectBuild.firstOrNull()
      ?: toolVersions.firstOrNull { it.name == version }
      ?: versionPrefix?.let { prefix -> toolVersions.firstOrNull { it.name.startsWith(prefix) } }
  }

  /**
   * Picks the feed tool for an installation by vendor check, product code, flavors and then data
   * directory name. Each fallback returns the product-code match with the fewest flavors.
   */
  private fun AvailableTools.findTool(productInfo: ProductInfo): ToolWithVersions? {
    val vendor = productInfo.productVendor?.lowercase()
    // A vendor other than the built-in one is accepted only when some feed tool declares that
    // vendor id, compared case-insensitively. A missing vendor passes.
    if (vendor != null && vendor != "JetBrains".lowercase()) {
      if (tools.values.none { it.tool.vendor?.id?.lowercase() == vendor }) {
        Logger.warn("Skipping detection of '${productInfo.name} ${productInfo.version}' because vendor '${vendor}' is not known")
        return null
      }
    }

    val productCode = productInfo.productCode
    val dataDirectoryName = productInfo.dataDirectoryName
    val flavors = productInfo.flavors.toIdSet()

    // Tools without IntelliJ properties or a product code never match.
    val toolsMatchingProductCode = tools.values.filter {
      it.tool.intelliJProperties?.productCode?.let { toolProductCode -> productCode == toolProductCode } ?: false
    }

    if (toolsMatchingProductCode.isEmpty()) {
      return null
    }

    // Tools with no flavors list count as -1, so they are the preferred fallback. Flavor list
    // sizes 2, null and 1 select the null one, and minBy keeps the first on ties.
    val toolMatchingProductCode = toolsMatchingProductCode
      .minBy { it.tool.intelliJProperties?.flavors?.size ?: -1 }

    if (toolsMatchingProductCode.size == 1) {
      return toolMatchingProductCode
    }

    // Flavor sets must match exactly. A tool with no flavors list yields null and never matches,
    // while an empty product flavor set matches a tool with an empty list. The search also runs
    // for builds at or above 241.0 that list no flavors.
    if (containsFlavors(productInfo)) {
      val toolMatchingFlavors = toolsMatchingProductCode
        .firstOrNull { tool ->
          val toolFlavors = tool.tool.intelliJProperties?.flavors?.let { it.toIdSet() } ?: null
          toolFlavors == flavors
        }

      if (toolMatchingFlavors != null) {
        return toolMatchingFlavors
      }
    }

    // Without a data directory name, the fallback chosen above is returned.
    if (dataDirectoryName == null) {
      return toolMatchingProductCode
    }

    Logger.debug("Multiple available tools match IntelliJ product code $productCode, using data directory name $dataDirectoryName to discriminate")
    // A tool qualifies when any of its builds has an expanded default config directory with the
    // same base name as the installation's data directory. For example, "Foo2024.1" and
    // "Foo2023.3" both reduce to "Foo".
    val toolsMatchingDataDirectoryName = toolsMatchingProductCode
      .filter { tool ->
        tool.versions.flatMap { version -> version.builds }.any { build ->
          val baseDataDirectoryName = dataDirectoryName.baseName()
          // This local shadows the outer dataDirectoryName; baseDataDirectoryName was already
          // taken from the outer value.
          val dataDirectoryName = build.intelliJProperties
            ?.defaultConfigDirectories
            ?.config
            ?.getExpanded()
            ?.name
            ?.let { it.baseName() }
          baseDataDirectoryName == dataDirectoryName
        }
      }

    // With no match, the product-code fallback is kept. With several matches, the first in the
    // map's iteration order wins, and the choice is only logged.
    val toolMatchingDataDirectoryName = toolsMatchingDataDirectoryName.firstOrNull()
    if (toolMatchingDataDirectoryName == null) {
      Logger.debug("No tools matching $dataDirectoryName, using first one (${toolMatchingProductCode.tool.applicationType} ${toolMatchingProductCode.tool.name})")
      return toolMatchingProductCode
    }

    if (toolsMatchingDataDirectoryName.size == 1) {
      Logger.debug("The only tool matching $dataDirectoryName is ${toolMatchingDataDirectoryName.tool.applicationType} ${toolMatchingDataDirectoryName.tool.name}")
    } else {
      Logger.debug("Several tools are matching $dataDirectoryName, using first one ${toolMatchingDataDirectoryName.tool.applicationType} ${toolMatchingDataDirectoryName.tool.name}")
    }
    return toolMatchingDataDirectoryName
  }

  private fun Collection<Flavor>.toIdSet(): Set<FlavorId> = this.map { it.id }.toSet()

  private fun containsFlavors(productInfo: ProductInfo) = productInfo.flavors.isNotEmpty() || productInfo.buildNumber >= BuildNumber("241.0")

  /**
   * Captures the leading letters of a name made of letters followed by digits and dots. Anything
   * that does not match as a whole is returned unchanged, so "Foo-2" stays "Foo-2".
   */
  private val dataDirectoryNameRegex = Regex("([a-zA-Z]+)[0-9.]+")
  private fun String.baseName(): String {
    return dataDirectoryNameRegex.matchEntire(this)?.groupValues?.get(1)
      ?: this
  }

  /**
   * Returns the first tool with the given application type, or null.
   */
  private fun AvailableTools.findTool(toolId: ApplicationType): ToolWithVersions? {
    return tools.values.firstOrNull {
      it.tool.applicationType == toolId
    }
  }

  /**
   * Lays the values present in product info over the tool and keeps the existing ones where
   * product info has none or a date fails to parse. The icon is reconverted when a path is given.
   * IntelliJ tool extensions get their directories recomputed through the provider and override,
   * and keep their product code when one is already set.
   */
  private suspend fun InstalledTool.updateFromProductInfo(productInfo: ProductInfo, iconPath: Path?): InstalledTool {
    return copy(
      icon = iconPath?.let { imageManager.convert(it) } ?: icon,
      buildNumber = productInfo.buildNumber,
      majorVersionReleaseDate = productInfo.majorVersionReleaseDate?.let {
        try {
          LocalDate.parse(it, majorReleaseDateFormat)
        } catch (e: Exception) {
          Logger.warn(e, "Failed to parse major version release date: $it")
          null
        }
      } ?: majorVersionReleaseDate,
      launchCommandDefault = productInfo.launch.firstOrNull()?.launcherPath?.let {
        (relativeProductInfoPath.resolve(it.toPath()))?.normalized() ?: launchCommandDefault
      } ?: launchCommandDefault,
      javaPath = productInfo.launch.firstOrNull()?.javaExecutablePath?.let {
        (relativeProductInfoPath.resolve(it.toPath()))?.normalized() ?: javaPath
      } ?: javaPath
    ).let { tool ->
      tool.copy(
        extensions = tool.extensions.map { extension ->
          when (extension) {
            is IntelliJToolExtension -> extension.copy(
              defaultConfigDirectories = intelliJDefaultDirectoryProvider.directories(productInfo)
                .override(extension.defaultConfigDirectories),
              productCode = extension.productCode ?: productInfo.productCode
            )
            else -> extension
          }
        }
      )
    }
  }
}
