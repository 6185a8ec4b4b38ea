/*
 * Turns a PrepareInstallation channel state into an install request. It resolves the requested
 * build from the available-tools feed, or for the client application from the client build
 * provider with a fallback to an IDE that embeds a client. It then checks the license and builds a
 * new Channel with an update filter, an install directory and optional unmanaged extensions.
 * handle drives the flow and returns either Failed or Request.Install. It registers the chosen
 * directory with the path manager at depth 0, so later allocations treat that directory as taken.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.jbclient.ClientBuildInfoProvider
import com.jetbrains.toolbox.jbclient.ClientInstallPathProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelBackupOptions
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelHistory
import com.jetbrains.toolbox.tools.model.ClientToolExtension
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.UpdateFilter
import com.jetbrains.toolbox.tools.model.directoryName
import com.jetbrains.toolbox.tools.model.toIDEDirectories
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.util.getApplicationInstallPath
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * availableTools is read by value at each use, so getAvailableTool and the later lookup in handle
 * can see different snapshots if the feed changes in between.
 */
class PrepareInstallationStateWorker(
  private val availableTools: StateFlow<AvailableTools>,
  private val clientBuildInfoProvider: ClientBuildInfoProvider?,
  private val clientInstallPathProvider: ClientInstallPathProvider?,
  private val settingsManager: SettingsManager,
  private val localToolPathManager: LocalToolPathManager,
  private val licenseAgreementManager: LicenseAgreementManager,
  private val fileSystem: FileSystem,
  private val os: OS.Type,
  private val clock: Clock,
) : ChannelStateWorker<State.PrepareInstallation> {

  override val state: KClass<State.PrepareInstallation>
    get() = State.PrepareInstallation::class

  override suspend fun handle(state: State.PrepareInstallation): ChannelEvent {
    val toolBuild = getAvailableTool(state.toolId, state.versionName, state.buildNumber)

    if (toolBuild == null) {
      Logger.warn("Cannot find tool description in feed ${state.toolId} (${state.buildNumber}).")
      return ChannelEvent.Failed(trl("Cannot find tool description in feed."))
    }

    // The check passes when the tool has no agreement or its agreement was accepted; otherwise
    // installation fails and the message names the build's display name.
    if (!(toolBuild.tool.licenseAgreement == null || licenseAgreementManager.isAccepted(toolBuild.tool.licenseAgreement!!))) {
      Logger.warn("License agreement is not accepted ${state.toolId} (${state.buildNumber}).")
      return ChannelEvent.Failed(trl("Failed to install {{toolName}}: License agreement is not accepted.", "toolName" to toolBuild.displayName))
    }

    val availableToolWithVersions = availableTools.value.tools[state.toolId]
    // A null result, meaning no stable version is known for the tool, becomes a default
    // UpdateFilter.
    val channelUpdateFilter = calculateUpdateFilter(toolBuild, availableToolWithVersions) ?: UpdateFilter()
    // An explicit directory in the state wins; allocation can throw IllegalStateException, which
    // then propagates out of handle.
    val installationDirectory = state.installationDirectory ?: allocateInstallDirectory(toolBuild)
    val selfSettings = settingsManager.settings.value
    val channel = Channel(
      autoUpdate = selfSettings.tools.updateAllAutomatically,
      updateFilter = channelUpdateFilter,
      installationDirectory = installationDirectory,
      backupOptions = ChannelBackupOptions(),
      history = ChannelHistory(source = state.source, installedAt = clock.now()),
      extensions = if (state.isUnmanaged) {
        // The IntelliJ extension is added only when the tool has IntelliJ properties, with IDE
        // directories under localAppData/JetBrains/<channel id>; the enterprise extension is
        // always added for unmanaged installs.
        listOfNotNull(
          toolBuild.tool.intelliJProperties?.let {
            IntelliJChannelExtension(
              false,
              ideDirectories = StandardPaths.localAppData.resolve("JetBrains").resolve(state.channelId.value).toString().toIDEDirectories()
            )
          },
          EnterpriseChannelExtension(isUnmanaged = true)
        )
      } else {
        emptyList()
      },
    )

    // Only builds with an embedded client get a client extension, and its launch command falls
    // back to the build's own command when the client gives none.
    val clientToolExtension = toolBuild.build.embeddedClient?.let { ClientToolExtension(clientLaunchCommand = it.command ?: toolBuild.build.command) }
    val ephemeralTool = InstallingTool(
      build = toolBuild,
      extensions = listOfNotNull(clientToolExtension)
    )

    // Registering at levels 0 is what makes allocateInstallDirectory skip this directory for later
    // installs.
    localToolPathManager.addPathToScan(channel.installationDirectory, levels = 0)
    return ChannelEvent.Request.Install(channel, ephemeralTool, ChangeOptions.noChanges, toolBuild)
  }

  private suspend fun getAvailableTool(toolId: ApplicationType, tag: String?, toolBuild: BuildNumber): ToolBuild? {
    // For the client application, a missing provider yields null, which handle reports as a Failed
    // event.
    return if (toolId == WellKnownApplications.jetBrainsClient) {
      val buildInfoProvider = clientBuildInfoProvider
      if (buildInfoProvider == null) {
        Logger.warn("Client build info provider doesn't exist")
        null
      }
      else {
        // When the provider has no matching client build, an IDE build with the same number that
        // embeds a client is used instead.
        buildInfoProvider.getBuild(ToolCounterpart.JBClient(build = toolBuild)) ?: run {
          Logger.debug("Client build for $toolBuild not found. Falling back to full IDE installation.")
          getCompatibleIDE(availableTools.value, toolBuild)
        }
      }
    }
    else {
      // With a version name the lookup is narrowed by it; otherwise only the tool id and build
      // number are used.
      if (tag != null) {
        availableTools.value.get(toolId, tag, toolBuild)
      }
      else {
        availableTools.value.get(toolId, toolBuild)
      }
    }
  }

  // Finds the first IDE build with the given number that ships an embedded client.
  private fun getCompatibleIDE(availableTools: AvailableTools, clientBuild: BuildNumber): ToolBuild? {
    // Tools, versions and builds are scanned in iteration order and the first match is returned,
    // so duplicates later in the feed are ignored.
    for (tool in availableTools.tools.values) {
      for (version in tool.versions) {
        for (build in version.builds) {
          if (build.id == clientBuild && build.embeddedClient != null) {
            return ToolBuild(
              tool = tool.tool,
              version = version.version,
              build = build,
            )
          }
        }
      }
    }
    return null
  }

  internal fun allocateInstallDirectory(build: ToolBuild): Path {
    if (build.tool.applicationType == WellKnownApplications.jetBrainsClient) {
      // On Mac the path ends in the app bundle, for example installDirectory/<build id>/<tool
      // name>.app; elsewhere it is installDirectory/<build id>.
      val installDirectory = clientInstallPathProvider?.installDirectoryPath ?: throw IllegalStateException("Cannot find a directory to install ${build.tool.name}")
      return if (os == OS.Type.Mac) installDirectory / build.build.id.value / "${build.tool.name}.app" else installDirectory / build.build.id.value
    }

    val allKnownChannelDirectories = localToolPathManager.pathsToScan.mapNotNull { pathToScan -> pathToScan.path.takeIf { pathToScan.levels == 0 } }.toSet()
    val baseDirectory = settingsManager.settings.value.getApplicationInstallPath()
    // Indices 1 to 128 are passed to directoryName. A candidate is rejected if it is a registered
    // level-0 path or already exists on disk. For example, if the paths for 1 and 2 exist, the
    // path for 3 is returned; if all 128 are taken, the method throws.
    for (i in 1..128) {
      val newPath = baseDirectory.resolve(build.directoryName(os, i))
      if (newPath !in allKnownChannelDirectories && !fileSystem.exists(newPath)) {
        return newPath
      }
    }

    throw IllegalStateException("Cannot find a directory to install ${build.tool.name}")
  }

  companion object {
    /**
     * If the target shares both major version and quality with the stable version, version is null
     * and only quality constrains updates; if either differs, the filter also pins the target's
     * major version.
     */
    internal fun calculateUpdateFilter(build: ToolBuild, availableToolWithVersions: ToolWithVersions?): UpdateFilter? {
      val stableVersion = availableToolWithVersions?.stableVersionWithBuilds?.version ?: return null
      val targetVersion = build.version
      val quality = targetVersion.quality
      val majorVersion = targetVersion.majorVersion
      return UpdateFilter(
        quality = quality,
        version = majorVersion.takeIf { it != stableVersion.majorVersion || quality != stableVersion.quality }
      )
    }
  }
}
