/*
 * Tracks install and update progress for each plugin in a shared state flow. withPluginProgress
 * registers a fresh zero-percent ActionProgress under the plugin id and hands it to the action.
 * When the action finishes or throws, the progress is closed and unregistered.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.i18n.trl
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MarketplaceProgressUtil {
  /**
   * Each change replaces the whole map rather than mutating it, so collectors receive a new
   * snapshot every time.
   */
  private val _installationProgress = MutableStateFlow<Map<PluginId, ActionProgress>>(emptyMap())
  val installationProgress: StateFlow<Map<PluginId, ActionProgress>> = _installationProgress.asStateFlow()

  internal suspend fun withPluginProgress(
    pluginId: PluginId,
    progressType: ProgressType,
    action: suspend (ActionProgress) -> Unit
  ) {
    val progress = createAndTrackProgress(pluginId, progressType)
    try {
      action(progress)
    } finally {
      removeProgressTracker(pluginId, progress)
    }
  }

  private fun createAndTrackProgress(pluginId: PluginId, progressType: ProgressType): ActionProgress {
    val progressStatus = when (progressType) {
      ProgressType.INSTALL -> trl("Installing…")
      ProgressType.UPDATE -> trl("Updating…")
    }

    val progress = ActionProgress(progress = 0, progressStatus, indeterminate = false)
    _installationProgress.update { currentMap ->
      currentMap + (pluginId to progress)
    }
    return progress
  }

  private fun removeProgressTracker(pluginId: PluginId, progress: ActionProgress) {
    progress.close()
    // The entry is removed only if it still holds this exact instance, so a newer tracker that an
    // overlapping call started for the same plugin is kept.
    _installationProgress.update { currentMap ->
      if (currentMap[pluginId] === progress) currentMap - pluginId else currentMap
    }
  }
}
