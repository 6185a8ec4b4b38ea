/*
 * Keeps a JSON state file in step with the ordered list of installed tools. At construction it
 * launches a coroutine in the given scope that turns each emitted tool list into a ToolboxState,
 * drops states equal to the previous one and writes each new one to stateFile. createState reads
 * the available-tool provider's current value at that moment instead of observing it.
 */
package com.jetbrains.toolbox.state

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.IntelliJProductCode
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.state.model.Tool
import com.jetbrains.toolbox.state.model.ToolboxState
import com.jetbrains.toolbox.tools.getLaunchCommand
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.displayNameWithoutVersion
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.util.getOrderedTools

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.encodeToBufferedSink

import okio.FileSystem
import okio.Path
import okio.buffer

import org.tinylog.kotlin.Logger

/**
 * Update shared-state on every change of tool or settings.
 */
class SharedStateProvider(
  private val toolManager: ToolManager,
  private val availableToolProvider: AvailableToolProvider,
  private val settingsManager: SettingsManager,
  private val fileSystem: FileSystem,
  coroutineScope: CoroutineScope,
  private val stateFile: Path,
) {
  /**
   * encodeDefaults writes properties left at their defaults too, so every field appears in the
   * file, and prettyPrint makes the output indented.
   */
  private val json = Json {
    encodeDefaults = true
    prettyPrint = true
  }

  init {
    // The collection lasts as long as coroutineScope; cancelling the scope stops further writes.
    coroutineScope.launch {
      toolManager.getOrderedTools(settingsManager)
        .map { createState(it) }
        .distinctUntilChanged()
        .collectLatest {
          // writeState does not suspend, so a write that has started finishes even if a newer
          // state arrives.
          writeState(it)
        }
    }
  }

  /**
   * Channel states whose tool is not an InstalledTool are skipped, so the result can be shorter
   * than the input.
   */
  internal fun createState(tools: List<Pair<ChannelId, ChannelState>>): ToolboxState {
    val providedAvailableTools = availableToolProvider.state.value
    // The tag is the first activation host, or null when there is no activation or no hosts.
    val tags: Map<ApplicationType, String?> = providedAvailableTools.tools.mapValues { (_, values) ->
      values.tool.activation?.hosts?.firstOrNull()
    }

    val productCodes: Map<ApplicationType, IntelliJProductCode?> = providedAvailableTools.tools.mapValues { (_, values) ->
      values.tool.intelliJProperties?.productCode
    }

    return ToolboxState(
      1,
      Build.buildNumber.toString(),
      tools.mapNotNull { (channelId, channelState) ->
        val tool = channelState.tool as? InstalledTool ?: return@mapNotNull null

        // Without a tag the tool id is lowercased, and the launch command becomes an empty string
        // when the state is not HoldsInstalledTool or has no command.
        Tool(
          channelId.value,
          tool.toolId.toString(),
          productCodes[tool.toolId]?.code,
          tags[tool.toolId] ?: tool.toolId.toString().lowercase(),
          displayNameWithoutVersion(channelState.channel, tool),
          tool.versionName,
          tool.buildNumber.toString(),
          channelState.channel.installationDirectory.toString(),
          (channelState as? ChannelState.HoldsInstalledTool)?.getLaunchCommand()?.toString() ?: ""
        )
      }
    )
  }

  private fun writeState(toolboxState: ToolboxState) {
    try {
      // A bare file name has no parent, so no directories are created.
      stateFile.parent?.let { dir ->
        fileSystem.createDirectories(dir)
      }

      // use closes the sink, flushing buffered output, even when encoding throws.
      fileSystem.sink(stateFile).buffer().use { bufferedSink ->
        json.encodeToBufferedSink(toolboxState, bufferedSink)
      }
    } catch (e: Exception) {
      // Errors are logged and swallowed so that collection continues and later states still get
      // written.
      Logger.error(e, "Couldn't write state to $stateFile")
    }
  }
}
