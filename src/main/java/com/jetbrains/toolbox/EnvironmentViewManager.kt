package com.jetbrains.toolbox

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

        companion object {}
        data class Success<T>(val state: T) : ModelState<T>
        /**
         * Error holds only a status text, not the failing exception.
         */
        data class Error(val status: String) : ModelState<Nothing>
    }

    /**
     * These three views have no ModelState wrapper and never expose Loading or Error; the per-tool
     * views below do.
     */
    fun getSelfUpdateViewModel(scope: CoroutineScope): StateFlow<SelfUpdateViewModel>

    fun getSettingsViewModel(scope: CoroutineScope): StateFlow<SettingsViewModel>

    fun getLeftoverIDEDirectoriesModel(scope: CoroutineScope): StateFlow<LeftoverIDEDirectoriesViewModel>

    /**
     * Each per-tool view is looked up by a tool id plus a scope id.
     */
    fun getAvailableVersionView(
        toolId: String,
        scopeId: String,
        scope: CoroutineScope
    ): StateFlow<ModelState<ToolVersionsViewModel>>

    fun getAvailableToolMetaView(
        toolId: String,
        scopeId: String,
        scope: CoroutineScope
    ): StateFlow<ModelState<AvailableToolMetaViewModel>>

    fun getInstalledToolsMetaView(
        installedToolData: InstalledToolData,
        scope: CoroutineScope
    ): StateFlow<ModelState<InstalledToolMetaViewModel>>

    fun getWhatsNewInInstalledToolViewModel(
        calledFrom: String,
        showPreRelease: Boolean,
        scope: CoroutineScope
    ): StateFlow<ModelState<WhatsNewInInstalledToolViewModel>>

    fun getWhatsNewInAvailableToolViewModel(
        version: DistributionId,
        calledFrom: String,
        scope: CoroutineScope
    ): StateFlow<ModelState<WhatsNewInAvailableToolViewModel>>

    val toolsListViewModel: StateFlow<ToolsListViewModel>
}
