/*
 * Exposes and edits per-channel tool settings on top of the tool manager's model. The read side
 * derives state flows from that model: compact settings from the model alone, and full settings
 * combined with the available-tools catalog and the locked settings, each converted by the private
 * ChannelState extensions at the end. Most setters pass a Channel-to-Channel transform through
 * changeCurrentChannelSettings, which logs failures instead of rethrowing them. VM-options actions
 * first pass through performActionOnVmOptions, which requires the channel to exist, its tool to be
 * installed and its vmoptions file to be present. getLogs picks a logs-directory resolver by tool
 * id.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.extensions.filterNotNullValues
import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.fleet.FleetDirectoriesPathResolver
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.intellij.IntelliJSettingsUpdater
import com.jetbrains.toolbox.intellij.IntelliJSplitModeHelper
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.getIntellij
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.intellij.plugins.intelliJConfigDirectory
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizer
import com.jetbrains.toolbox.intellij.vmoptions.getVmoptionsPath
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.LockedSetting
import com.jetbrains.toolbox.settings.LockedSettingsProvider
import com.jetbrains.toolbox.shell.model.ShellLauncherChannelExtension
import com.jetbrains.toolbox.shell.model.shellLauncher
import com.jetbrains.toolbox.shell.model.shellLauncherName
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import com.jetbrains.toolbox.util.getPresentablePath
import okio.FileSystem
import okio.Path
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

class LocalToolSettingsManager(
  private val availableTools: StateFlow<AvailableTools>,
  private val toolManager: ToolManager,
  private val splitModeHelper: IntelliJSplitModeHelper,
  private val lockedSettingsProvider: LockedSettingsProvider,
  private val osIntegrationManager: OSIntegrationManager,
  private val vmOptionsSynchronizer: VmOptionsSynchronizer,
  private val intelliJSettingsUpdater: IntelliJSettingsUpdater,
  private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
  private val fleetDirectoriesPathResolver: FleetDirectoriesPathResolver,
  private val vsCodePaths: VSCodePaths,
  private val filesystem: FileSystem,
) : ToolSettingsManager {

  /**
   * The map is recomputed on every model change, so each channel's custom name and split-mode
   * state stay current without further calls.
   */
  override suspend fun getCompactSettings(): StateFlow<Map<ChannelId, CompactToolSettings>> {
    return toolManager.model.mapState { allTools ->
      allTools.mapValues { (_, channelState) ->
        channelState.toCompactToolSettings()
      }.filterNotNullValues()
    }
  }

  /**
   * The flow re-evaluates when any of the three sources changes, and yields null while channelId
   * is absent from the model, so callers must handle a channel that disappears.
   */
  override suspend fun getSettings(channelId: ChannelId): StateFlow<ToolSettings?> = combineStates(toolManager.model, availableTools, lockedSettingsProvider.lockedSettings) { allSettings, availableToolModel, lockedSettings ->
    allSettings[channelId]?.toToolSettings(availableToolModel, lockedSettings)
  }

  override suspend fun logsExist(channelId: ChannelId): Boolean {
    return getLogs(channelId) != null
  }

  /**
   * Returns null when the channel is unknown, has no tool instance, its resolver gives no path, or
   * the directory does not exist on the filesystem; logsExist depends on that null.
   */
  override suspend fun getLogs(channelId: ChannelId): Path? {
    val channelState = toolManager.model.value[channelId] ?: return null
    val toolInstance = channelState.toToolInstanceOrNull() ?: return null
    val toolId = toolInstance.tool.toolId

    // Fleet is matched by exact id, VS Code-type tools by isVSCodeType, and every other tool falls
    // back to the IntelliJ resolver.
    val logsDirPath = when {
      toolId == WellKnownApplications.fleet ->
        fleetDirectoriesPathResolver.resolveLogsDirectoryPath(toolInstance)
      WellKnownApplications.isVSCodeType(toolId) ->
        vsCodePaths.resolveLogsDirectoryPath(toolInstance)
      else ->
        intellijDirectoriesPathResolver.resolveLogsDirectoryPath(toolInstance)
    } ?: return null

    return logsDirPath.takeIf { filesystem.exists(it) }
  }

  override suspend fun resetSettings(channelId: ChannelId) {
    toolManager.resetSettings(channelId)
  }

  /**
   * Changing auto-update also clears any pinned build in the update filter, so the channel is no
   * longer held at a specific build.
   */
  override suspend fun setAutoUpdate(channelId: ChannelId, value: Boolean) {
    changeCurrentChannelSettings(channelId) { currentChannel ->
      currentChannel.copy(
        updateFilter = currentChannel.updateFilter.copy(
          build = null
        ),
        autoUpdate = value
      )
    }
  }

  override suspend fun setCustomName(channelId: ChannelId, value: String?) {
    changeCurrentChannelSettings(channelId) { currentChannel ->
      currentChannel.copy(customName = value)
    }
  }

  /**
   * The variant is matched against the order of the qualities of this tool's available versions;
   * the chosen quality replaces the filter's quality and the skipped list is emptied.
   */
  override suspend fun setUpdateToOption(channelId: ChannelId, variant: Int) {
    val channelState = toolManager.model.value[channelId] ?: return
    val versions = availableTools.value.tools[channelState.tool.toolId]?.versions?.map { it.version.quality } ?: emptyList()
    changeCurrentChannelSettings(channelId) { currentChannel ->
      currentChannel.copy(
        updateFilter = currentChannel.updateFilter.copy(
          quality = versions.first { it.order == variant },
          skipped = emptyList(),
        ),
      )
    }
  }

  override suspend fun setRunAsAdministrator(channelId: ChannelId, value: Boolean) {
    changeCurrentChannelSettings(channelId) { currentChannel ->
      currentChannel.copy(
        runAsAdministrator = value,
      )
    }
  }

  override suspend fun setRunInSplitMode(channelId: ChannelId, value: Boolean) {
    changeCurrentChannelSettings(channelId) { currentChannel ->
      splitModeHelper.setSplitModeState(currentChannel, value)
    }
  }

  /**
   * Only installed tools can be pinned: turning the toggle on stores the installed tool's major
   * version in the update filter, turning it off sets it to null.
   */
  override suspend fun setKeepUsingVersionToggle(channelId: ChannelId, value: Boolean) {
    val channelState = toolManager.model.value[channelId] ?: return
    val tool = channelState.tool
    if (tool !is InstalledTool) {
      return
    }
    changeCurrentChannelSettings(channelId) { currentChannel ->
      currentChannel.copy(
        updateFilter = currentChannel.updateFilter.copy(
          version = if (value) tool.majorVersion else null
        )
      )
    }
  }

  override suspend fun setShellLauncherName(channelId: ChannelId, value: String) {
    changeCurrentChannelSettings(channelId) { currentChannel ->
      val alteredExtensions = if (currentChannel.extensions.any { it is ShellLauncherChannelExtension }) currentChannel.extensions.map {
        if (it is ShellLauncherChannelExtension) ShellLauncherChannelExtension(value.nullIfEmpty) else it
      } else currentChannel.extensions + ShellLauncherChannelExtension(value.nullIfEmpty)

      currentChannel.copy(
          extensions = alteredExtensions
      )
    }
  }

  /**
   * Unlike the plain setters, errors from performActionOnVmOptions (missing channel, uninstalled
   * tool, missing vmoptions) propagate to the caller.
   */
  override suspend fun setIntelliJSettings(channelId: ChannelId, useDefaultVmOptions: Boolean, xmx: String?, ideDirectories: IDEDirectories) {
    performActionOnVmOptions(channelId) { toolInstance, _ ->
      intelliJSettingsUpdater.applySettings(toolInstance,useDefaultVmOptions, xmx, ideDirectories)
      // The channel record is updated only after applySettings returns; channels without an
      // IntelliJChannelExtension keep their extensions unchanged.
      changeCurrentChannelSettings(channelId) { currentChannel ->
        val alteredExtensions = currentChannel.extensions.map {
          if (it is IntelliJChannelExtension) {
            it.copy(defaultVmOptionsLocation = useDefaultVmOptions, xmx = xmx, ideDirectories = ideDirectories)
          } else it
        }
        currentChannel.copy(extensions = alteredExtensions)
      }
    }
  }

  override suspend fun editVmOptions(channelId: ChannelId) {
    // After the file is handed to the OS editor, a synchronization is requested for the channel.
    performActionOnVmOptions(channelId) { _, vmOptionsPath ->
      osIntegrationManager.editFile(vmOptionsPath)
      vmOptionsSynchronizer.requestSynchronization(channelId)
    }
  }

  /**
   * Any Throwable from the tool manager is logged and swallowed, so setters return normally even
   * when the change was not stored.
   */
  private fun changeCurrentChannelSettings(channelId: ChannelId, block: (Channel) -> Channel) {
    try {
      toolManager.changeChannelSettings(channelId, block)
    } catch (throwable: Throwable) {
      Logger.warn(throwable, "Unable to change current channel settings")
    }
  }

  /**
   * Checks run in order: channel present, tool installed, vmoptions path resolvable, file exists;
   * the action runs only if all pass, each failure throwing its own error.
   */
  private suspend fun performActionOnVmOptions(channelId: ChannelId, action: suspend (ToolInstance, Path) -> Unit) {
    val meta = toolManager.model.value[channelId] ?: throw IllegalStateException("Couldn't find meta for $channelId")

    val tool = meta.tool

    if (tool !is InstalledTool) {
      throw IllegalStateException("Tool in $channelId is not installed yet")
    }

    val toolInstance = ToolInstance(meta.channel, tool)

    val vmOptionsPath = toolInstance.getVmoptionsPath() ?: throw ToolSettingsManager.Companion.VMOptionsError.VMOptionsMissing

    if (!filesystem.exists(vmOptionsPath)) {
      throw ToolSettingsManager.Companion.VMOptionsError.VMOptionsFileNotFound(vmOptionsPath)
    }

    action(toolInstance, vmOptionsPath)
  }

  private fun ChannelState.toToolSettings(availableToolModel: AvailableTools, lockedSettings: Collection<LockedSetting>): ToolSettings {
    val installedTool = tool as? InstalledTool
    val availableInstallDirectory = InstallLocation(channel.installationDirectory, getPresentablePath(channel.installationDirectory))

    val availableVersions = availableToolModel.tools[tool.toolId]?.versions ?: emptyList()
    val quality = channel.updateFilter.quality
    // Keyed by quality order; if several versions share an order, associateBy keeps the last.
    val versionsByQuality = (availableVersions.map { it.version.quality }).associateBy { it.order }
    // Offer a choice only when there is more than one quality
    val availableUpdateToOptions = (versionsByQuality.keys + quality.order).takeIf { it.size > 1 }.orEmpty()

    val qualityFilter = channel.updateFilter
    // Orders without an available quality are dropped here, so in the example above order 2 yields
    // no option; warning is set for every index except the last of the sorted set, so order 1
    // warns and order 3 does not.
    val updateToOptions = availableUpdateToOptions.sorted().mapIndexedNotNull { index: Int, order: Int ->
      versionsByQuality[order]?.let {
        UpdateOption(
          order = order,
          text = it.name,
          description = it.description,
          warning = index != availableUpdateToOptions.size - 1,
          avoidBetterQualities = it.avoidBetterQualities
        )
      }
    }

    // A shell script entry exists only for installed tools that have a shell launcher.
    val shellScript = installedTool?.shellLauncher?.let {
      ShellScript(channel.shellLauncherName, it.name)
    }

    // IntelliJ options are built only for channels carrying IntelliJ settings; otherwise
    // intelliJOptions is null.
    val configurationSettings = channel.getIntellij()?.let {
      val configDirectory = intelliJConfigDirectory
      val vmOptionsLocation = it.defaultVmOptionsLocation
      val xmx = it.xmx
      val defaultXmx = tool.intellijExtension?.defaultXmx.orEmpty()
      val customizedIdeDirectories = it.ideDirectories
      // Writability is checked on the parent of the install directory; a missing parent counts as
      // not writable and produces the error text.
      val dirToCheckIfWritable = availableInstallDirectory.fullPath.parent
      val error = if (dirToCheckIfWritable != null && filesystem.isWritable(dirToCheckIfWritable)) null else
        trl("The specified directory is not writable")

      IntelliJOptions(
        configDirectory, customizedIdeDirectories, vmOptionsLocation, xmx, defaultXmx, error
      )
    }

    val toolVisibleName = channel.displayNameWithVersion(tool)
    return ToolSettings(
      channelName = toolVisibleName,
      customName = channel.customName,
      installUpdateAutomatically = LockableValue(channel.autoUpdate, lockedSettings.contains(LockedSetting.InstallToolUpdatesAutomatically)),
      updateToOptions = updateToOptions,
      selectedUpdateToOption = channel.updateFilter.quality.order,
      keepUsingVersionToggle = qualityFilter.version != null,
      keepUsingVersionName = installedTool?.majorVersion?.name,
      installLocation = availableInstallDirectory,
      runInSplitMode = splitModeHelper.getSplitModeState(channel, tool),
      intelliJOptions = configurationSettings,
      shellScript = shellScript
    )
  }

  /**
   * Carries only the custom name and split-mode state, so it needs neither the catalog nor the
   * locked settings.
   */
  private fun ChannelState.toCompactToolSettings(): CompactToolSettings {
    return CompactToolSettings(
      customName = channel.customName,
      runInSplitMode = splitModeHelper.getSplitModeState(channel, tool)
    )
  }

}
