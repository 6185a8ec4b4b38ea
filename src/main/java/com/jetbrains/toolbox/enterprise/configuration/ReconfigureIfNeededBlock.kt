/*
 * For each channel's tool instance that is managed, has an IntelliJ extension and has forced
 * enterprise options for its exact tool id and build, blocks launching and starts a background
 * coroutine that reapplies those options. The checks run in a fixed order: unmanaged flag,
 * enterprise config path, IntelliJ extension, options lookup, then pending configuration. The
 * launch ban is placed before the coroutine is started, so it is already in force when
 * reapplication begins.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.enterprise.ifNonVSCodeOrNull
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okio.Path
import org.tinylog.kotlin.Logger

internal suspend fun CoroutineScope.reconfigureIfNeededBlock(
  toolInstancesByChannelId: Map<ChannelId, ToolInstance>,
  reconfigurator: EnterpriseToolsReconfigurator,
  options: Map<AppTypeAndBuild, ToolV2>
) {
  for ((channelId, toolInstance) in toolInstancesByChannelId.entries) {
    // A channel with no enterprise settings counts as managed, so it goes on to the checks below.
    val isUnmanagedTool = toolInstance.channel.enterprise?.isUnmanaged ?: false
    if (isUnmanagedTool) {
      Logger.info(
        "The following tool ${displayNameWithVersion(toolInstance.channel, toolInstance.tool as EphemeralTool)} is unmanaged, skipping TBE configuration"
      )
      continue
    }
    // without an enterprise config path nothing else is reconfigured
    val configPath: Path = reconfigurator.enterpriseConfigManager.config.value?.configPath ?: break
    // tools without an IntelliJ extension are skipped
    val skipReconfigure = WellKnownApplications.ifNonVSCodeOrNull(toolInstance) {
      (toolInstance.tool as EphemeralTool).intellijExtension == null
    } == true
    // Only a result of exactly true skips a tool; a null from ifNonVSCodeOrNull is treated like
    // false, so such a tool is still reconfigured.
    if (!skipReconfigure) {
      val toolAppTypeAndBuild = AppTypeAndBuild(
        toolInstance.tool.toolId,
        toolInstance.tool.buildNumber
      )
      // Options are looked up by tool id and build number together, so a tool whose build has no
      // entry is left alone, for example a newly updated build with no options listed for it.
      val versionedOptions = options[toolAppTypeAndBuild] ?: continue
      Logger.debug { "Initial options for forced reconfigure ${displayNameWithVersion(toolInstance.channel, toolInstance.tool as EphemeralTool)} are $versionedOptions" }
      val channelState = reconfigurator.toolManager.model.value[channelId]
      // A channel already waiting for configuration is not touched again, so it gets no second
      // launch ban and no second reapplication.
      if (channelState is ChannelState.ConfigurationPending) {
        Logger.info("Skip TBE forced settings reapplication since ${displayNameWithVersion(toolInstance.channel, toolInstance.tool as EphemeralTool)} is already in the `ConfigurationPending` state")
        continue
      }
      // The ban uses the CONFIGURING_BY_ENTERPRISE reason, which
      // EnterpriseInitialConfigurationEndedStep later passes to allowLaunch.
      reconfigurator.launchRestrictionManager.prohibitLaunch(
        channelId,
        LaunchRestrictionManager.LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE
      )
      // Each tool gets its own child coroutine in the receiver scope, so the loop does not wait
      // for one reapplication to finish before starting the next.
      launch {
        reapplyForcedSettings(
          toolInstance,
          reconfigurator,
          versionedOptions,
          channelId,
          configPath
        )
      }
    }
  }
}
