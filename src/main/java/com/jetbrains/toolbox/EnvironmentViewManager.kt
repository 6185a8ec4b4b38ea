package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolData
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

interface EnvironmentViewManager {

    /**
     * Load state of one view. Loading and Error use Nothing, so through `out T` they fit a
     * ModelState of any type.
     */
    sealed interface ModelState<out T> {

        data object Loading : ModelState<Nothing>

        companion object {
            /** One of three results, by state: loading, failed with its message, or loaded. */
            inline fun <T, R> ModelState<T>.fold(onLoading: () -> R, onError: (String) -> R, onSuccess: (T) -> R): R = when (this) {
                is Loading -> onLoading()
                is Error -> onError(message)
                is Success -> onSuccess(state)
            }
        }
        data class Success<T>(val state: T) : ModelState<T>
        /**
         * Error holds only a status text, not the failing exception.
         */
        data class Error(val message: String) : ModelState<Nothing>
    }

    /**
     * These three views have no ModelState wrapper and never expose Loading or Error; the per-tool
     * views below do.
     */
    fun getSelfUpdateViewModel(publishCoroutineScope: CoroutineScope): StateFlow<SelfUpdateViewModel?>

    fun getSettingsViewModel(publishCoroutineScope: CoroutineScope): StateFlow<SettingsViewModel?>

    fun getLeftoverIDEDirectoriesModel(publishCoroutineScope: CoroutineScope): StateFlow<LeftoverIDEDirectoriesViewModel?>

    /**
     * Each per-tool view is built for one tool and published in the caller's scope.
     */
    fun getAvailableVersionView(
        toolId: ApplicationType,
        toolName: String,
        publishCoroutineScope: CoroutineScope
    ): StateFlow<ModelState<ToolVersionsViewModel>>

    fun getAvailableToolMetaView(
        toolId: ApplicationType,
        toolName: String,
        publishCoroutineScope: CoroutineScope
    ): StateFlow<ModelState<AvailableToolMetaViewModel>>

    fun getInstalledToolsMetaView(
        data: InstalledToolData,
        publishCoroutineScope: CoroutineScope
    ): StateFlow<ModelState<InstalledToolMetaViewModel>>

    fun getWhatsNewInInstalledToolViewModel(
        channelId: ChannelId,
        displayForUpdate: Boolean,
        publishCoroutineScope: CoroutineScope
    ): StateFlow<ModelState<WhatsNewInInstalledToolViewModel>>

    fun getWhatsNewInAvailableToolViewModel(
        distributionId: DistributionId,
        toolName: String,
        publishCoroutineScope: CoroutineScope
    ): StateFlow<ModelState<WhatsNewInAvailableToolViewModel>>

    fun getToolsListViewModel(): StateFlow<ToolsListViewModel?>

    val toolsListViewModel: StateFlow<ToolsListViewModel?> get() = getToolsListViewModel()
}
