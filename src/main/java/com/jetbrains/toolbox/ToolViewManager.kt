package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.LicenseAgreementViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.InstallToolViewModelImpl
import kotlinx.coroutines.flow.StateFlow

/**
 * The view models of this machine's tools, the local counterpart of [EnvironmentViewManager]: the
 * per-tool views load in the background and go through the same [EnvironmentViewManager.ModelState].
 */
interface ToolViewManager {
    fun toolsList(): ToolsListViewModel

    fun availableToolMeta(screen: Screen.NewAvailableTool): StateFlow<EnvironmentViewManager.ModelState<AvailableToolMetaViewModel>>

    fun toolVersions(screen: Screen.NewToolVersions): StateFlow<EnvironmentViewManager.ModelState<ToolVersionsViewModel>>

    fun installedToolMeta(screen: Screen.InstalledToolMeta): StateFlow<EnvironmentViewManager.ModelState<InstalledToolMetaViewModel>>

    fun whatsNewInInstalledTool(screen: Screen.WhatsNewInInstalledTool): StateFlow<EnvironmentViewManager.ModelState<WhatsNewInInstalledToolViewModel>>

    fun whatsNewInAvailableTool(screen: Screen.WhatsNewInAvailableTool): StateFlow<EnvironmentViewManager.ModelState<WhatsNewInAvailableToolViewModel>>

    fun licenseAgreement(licenseAgreement: LicenseAgreement, toolName: String): LicenseAgreementViewModel

    fun proposeInstall(toolBuild: ToolBuild): InstallToolViewModelImpl

    /** Null when no available subscription has this id. */
    fun getAvailableSubscriptionViewModel(subscriptionId: SubscriptionId): SubscriptionOverviewViewModel?
}
