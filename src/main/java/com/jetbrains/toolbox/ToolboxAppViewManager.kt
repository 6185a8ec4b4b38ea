/*
 * Declares one factory method per application screen or dialog, each returning a new or existing
 * view model for it. Some factories take a caller-supplied CoroutineScope, and some take callbacks
 * such as onFinished or onTabSelected that are handed to the view model. The enterprise-join
 * factory also takes a server URL and the cwmConnectionAfter flag. The remaining factories take no
 * arguments, so everything else they need must come from the implementation.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.viewmodel.EndUserAgreementViewModel
import com.jetbrains.toolbox.viewmodel.MainTabsViewModel
import com.jetbrains.toolbox.viewmodel.OnboardingViewModel
import com.jetbrains.toolbox.viewmodel.ToolboxVersionUpdateDialogViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.EnterpriseLicenseLimitDialogViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.JoinEnterpriseViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewModel
import kotlinx.coroutines.CoroutineScope

interface ToolboxAppViewManager {
    /**
     * The scope and onFinished come from the caller. The returned view model is what can invoke
     * onFinished.
     */
    fun onboarding(scope: CoroutineScope, onFinished: () -> Unit): OnboardingViewModel

    fun endUserAgreement(): EndUserAgreementViewModel

    fun selfUpdateViewModel(): SelfUpdateViewModel

    fun settingsViewModel(scope: CoroutineScope): SettingsViewModel

    fun leftoverIDEDirectories(): LeftoverIDEDirectoriesViewModel

    fun frontendToolsCleanup(): FrontendToolCleanupViewModel

    fun toolboxVersionUpdateDialog(): ToolboxVersionUpdateDialogViewModel

    fun enterpriseLicenseLimitDialog(): EnterpriseLicenseLimitDialogViewModel

    fun joinEnterprise(serverUrl: String, cwmConnectionAfter: Boolean, scope: CoroutineScope): JoinEnterpriseViewModel

    /**
     * onTabSelected takes the Tab that the main tabs view reports.
     */
    fun mainTabsViewModel(onTabSelected: (Tab) -> Unit): MainTabsViewModel
}
