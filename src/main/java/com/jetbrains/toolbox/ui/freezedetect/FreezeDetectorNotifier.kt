/*
 * Watches tool status reports for frozen IDE processes and shows one dialog per freeze, offering
 * force quit, the logs folder and a bug report with zipped logs. run starts two collectors on the
 * injected scope. The first turns status updates into a map from frozen pid to a reported flag.
 * The second opens a dialog for each unreported pid and marks it reported. Each dialog closes
 * itself once its pid leaves the map, and every call to run adds another pair of collectors.
 */
package com.jetbrains.toolbox.ui.freezedetect

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.intellij.IntelliJDiscoveryStatusManager
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.ui.images.getImage
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.ViewTopSpacer
import com.jetbrains.toolbox.ui.window.ComposeWindowManager
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.WindowDescriptor
import org.jetbrains.crystal.geometry.unit

class FreezeDetectorNotifier(
  private val coroutineScope: CoroutineScope,
  private val windowManager: ComposeWindowManager,
  private val toolManager: ToolManager,
  private val toolStatusManager: IntelliJDiscoveryStatusManager,
  private val toolProcessManager: ToolProcessManager,
  private val toolSettingsManager: ToolSettingsManager,
  private val osIntegrationManager: OSIntegrationManager,
  private val settingsManager: SettingsManager,
  fileUtils: FileUtils,
) {
  private val archLogsCollector = LocalLogsArchiver(fileUtils)
  private val urlProvider = YouTrackIssueLinkProvider

  // frozen tool pids mapped to whether the freeze was already reported to the user
  private val freezeStatesFlow = MutableStateFlow<Map<Pid, Boolean>>(emptyMap())

  fun run() {
    coroutineScope.launch {
      // When the setting is off, the empty map replaces every status, which drops all pids and so
      // closes any open freeze dialog.
      toolStatusManager.status
        .whenSettingEnabled(emptyMap())
        .collect { toolStatuses ->
          freezeStatesFlow.update { prevStates ->
            toolStatuses
              .filterValues { freezeState -> freezeState.isToolFrozen }
              .mapValues { (pid, _) -> prevStates[pid] ?: false }
          }
        }
    }

    coroutineScope.launch {
      freezeStatesFlow.collect { freezeStates ->
        freezeStates.forEach { (pid, reported) ->
          if (reported) return@forEach
          // If the tool info can't be resolved, the pid stays unreported and is tried again on the
          // next emission of the map.
          val toolInfo = getToolInfo(pid) ?: return@forEach

          // The reported flag is set when the dialog is requested, before its content composes.
          freezeStatesFlow.update { states ->
            if (states.containsKey(pid)) states.plus(pid to true) else states
          }
          // The dialog has a fixed 420 by 160 dp size, and the tool's name and version serve as
          // its title.
          windowManager.showDialog(DpSize(420.dp, 160.dp), title = toolInfo.name) { descriptor ->
            markFreezeAsReported(pid)
            closeOnRecoveryEvent(pid, descriptor)
            FrozenIdeDialogContent(toolInfo, descriptor)
          }
        }
      }
    }
  }

  // emits emptyState while freeze detection is switched off in the settings
  private fun <T> Flow<T>.whenSettingEnabled(emptyState: T): Flow<T> =
    settingsManager.settings.mapState { it.internal.detectToolsFreezes }
      .flatMapLatest { enabled -> if (enabled) this else flowOf(emptyState) }

  @Composable
  private fun markFreezeAsReported(pid: Pid) {
    // This runs once per composition and repeats the early flag update; the containsKey check
    // avoids re-adding a pid that recovered before the dialog composed.
    LaunchedEffect(Unit) {
      freezeStatesFlow.update { freezeStates ->
        if (!freezeStates.containsKey(pid)) return@update freezeStates

        // If the flag is already true, the new map equals the old one and the StateFlow emits
        // nothing.
        freezeStates.plus(pid to true)
      }
    }
  }

  @Composable
  private fun ActionsList(toolInfo: ToolInfo, descriptor: WindowDescriptor) {
    val i18n = LocalI18n.current
    // This scope is tied to the dialog's composition, so the shutdown job started below is
    // cancelled if the dialog leaves composition first.
    val currentScope = rememberCoroutineScope()

    Row {
      Link(i18n.tr("Force Quit")) {
        currentScope.launch {
          shutdown(toolInfo.pid)
          descriptor.close()
        }
      }
      Spacer(Modifier.weight(1f))
      // The Show logs link and its spacer appear only when the settings manager returns a logs
      // path for the channel.
      toolInfo.logsPath?.let { path ->
        Link(i18n.tr("Show logs")) {
          osIntegrationManager.openPath(path)
        }
        Spacer(Modifier.weight(1f))
      }
      Link(i18n.tr("Submit a bug report"), url = urlProvider.getNewIssueURL(toolInfo.productCode)) {
        // The zip job runs on the notifier's scope rather than the dialog's, so the archive is
        // still produced and revealed after the dialog closes; a null result opens nothing.
        coroutineScope.launch {
          archLogsCollector.zipLogs(toolInfo)?.let { osIntegrationManager.openPath(it) }
        }
      }
    }
  }

  @Composable
  private fun FrozenIdeDialogContent(freezeInfo: ToolInfo, descriptor: WindowDescriptor) {
    Column {
      ViewTopSpacer()
      Column(modifier = Modifier.padding(PaddingValues(start = 1.unit, end = 1.unit, bottom = 1.unit))) {
        Island(padding = PaddingValues(2.unit)) {
          ActionsList(freezeInfo, descriptor)
        }
      }
    }
  }

  // closes the dialog once the tool is no longer tracked as frozen
  @Composable
  private fun closeOnRecoveryEvent(dialogPid: Pid, descriptor: WindowDescriptor) {
    // Keyed on the notifier instance, which doesn't change, so a single collector runs for the
    // dialog's whole life.
    LaunchedEffect(this) {
      freezeStatesFlow.collect { freezeStates ->
        if (!freezeStates.containsKey(dialogPid)) {
          descriptor.close()
        }
      }
    }
  }

  private suspend fun shutdown(pid: Pid) {
    // If the process manager no longer knows the pid, nothing is shut down, but the Force Quit
    // handler still closes the dialog.
    val process = toolProcessManager.findByPid(pid) ?: return
    process.shutdown(true)
  }

  private suspend fun getToolInfo(pid: Pid): ToolInfo? {
    val process = toolProcessManager.findByPid(pid) ?: return null
    val state = process.getState()?.value ?: return null
    // A missing channel id makes the whole lookup return null, while a missing product code is
    // allowed and passed on as null.
    val (channelId, productCode) = state.let { it.channelId to it.productCode }
      .takeIf { (channelId, _) -> channelId != null } ?: return null
    val tool = toolManager.state[channelId]?.value?.tool ?: return null

    return tool.let {
      ToolInfo(
        pid,
        channelId!!,
        productCode,
        "${it.toolName} ${it.versionName}",
        it.icon?.let { icon -> getImage(icon) },
        toolSettingsManager.getLogs(channelId)
      )
    }
  }

  /**
   * Null unless the state carries a connection, for example a process whose state never had one.
   */
  private val ToolProcessState.productCode: String?
    get() = (this as? ToolProcessState.MaybeHasConnection)?.connection?.productCode

  // frozen: the UI thread reports unresponsive, or no status came in time
  private val IntelliJDiscoveryStatusManager.Companion.Status.isToolFrozen: Boolean
    get() = this is IntelliJDiscoveryStatusManager.Companion.Status.Timeout ||
      (this is IntelliJDiscoveryStatusManager.Companion.Status.Value && !value.isUiThreadResponsive)

  /**
   * Null when the state kind has no channel id, which makes getToolInfo return null.
   */
  private val ToolProcessState.channelId: ChannelId?
    get() = (this as? ToolProcessState.MaybeHasChannelId)?.channelId
}
