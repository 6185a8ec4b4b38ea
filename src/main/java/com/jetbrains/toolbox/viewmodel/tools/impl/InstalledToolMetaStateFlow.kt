/*
 * Builds a state flow holding the meta view state of the tool installed in one channel. It starts
 * four lookups at once: the tool's state, its settings, the enterprise settings and the
 * environment descriptor. It waits for all four, then joins them with the i18n and
 * advanced-directory-management flows through combineStates. The lambda maps the latest values
 * into a title and build, a settings section gated by environment descriptor flags, an about
 * section and an optional update footer. It yields null whenever the tool is missing, not
 * installed or has no settings.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.getDataLocation
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import com.jetbrains.toolbox.viewmodel.ToolUpdateFooterViewState
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.settings.LockableValue
import com.jetbrains.toolbox.viewmodel.toToolLink
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolAboutViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

/**
 * It is suspending because it awaits the four lookups, which run as async children of the receiver
 * scope. An exception thrown by any lookup is rethrown at its await, so no flow is returned in
 * that case.
 */
internal suspend fun CoroutineScope.createInstalledToolMetaState(
    i18n: StateFlow<I18n>,
    advancedIDEDirectoryManagementEnabledFlow: StateFlow<Boolean>,
    toolStateManager: ToolStateManager,
    channelId: ChannelId,
    toolSettingsManager: ToolSettingsManager,
    enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
    environmentDescriptorManager: EnvironmentDescriptorManager,
): StateFlow<InstalledToolMetaViewState?> {
    // All four lookups are started before any await, so they run concurrently. The order of the
    // awaits below only decides the order in which results are read, not the total wait.
    val deferredInstalledTool = async { toolStateManager.getInstalledTool(channelId) }
    val deferredToolSettings = async { toolSettingsManager.getSettings(channelId) }
    val deferredEnterpriseSettings = async { enterpriseToolboxSettingsProvider.settings }
    val deferredEnvironmentDescriptor = async { environmentDescriptorManager.getEnvironmentDescriptor() }

    val installedTool = deferredInstalledTool.await()
    val toolSettings = deferredToolSettings.await()
    val enterpriseSettingsFlow = deferredEnterpriseSettings.await()
    val environmentDescriptor = deferredEnvironmentDescriptor.await()

    return combineStates(
        i18n,
        installedTool,
        toolSettings,
        enterpriseSettingsFlow,
        environmentDescriptor,
        advancedIDEDirectoryManagementEnabledFlow
    ) { latestI18n, toolState, toolSettings, enterpriseSettings, environmentDescriptor, advancedIDEDirectoryManagementEnabled ->
        if (toolState == null || !toolState.isInstalled || toolSettings == null) {
            // This warning is logged each time the combination lands in this case, not only the
            // first time.
            Logger.warn("Tool in channel=$channelId is not installed (toolState=$toolState, toolSetting=$toolSettings)")
            // Null is a regular emission, so consumers must handle a tool that is uninstalled or
            // loses its settings after the flow was created.
            return@combineStates null
        }

        // The build number is read once and reused by the what's new state, the meta state and the
        // about section.
        val buildNumber = toolState.buildNumber

        // The name is derived from both the tool's state and its settings. It is shared by the
        // title, the what's new state, the about section and the reset-settings label, so all four
        // always match.
        val toolName = toolState.toolNameWithoutVersion(toolSettings)
        // A null update means none is known. That null both drops the footer and forces
        // displayFooter to false.
        val update = InstalledToolViewState.UpdateItem.from(toolState)
        // This is built on every emission. The about section exposes it only when
        // whatsNewAvailable is set, while the footer uses it whenever an update exists.
        val whatsNewInTool = InstalledToolViewState.WhatsNewInToolViewState(
            toolId = toolState.toolId,
            toolName = toolName,
            channelId = channelId,
            version = toolState.versionName,
            build = buildNumber,
            update = update
        )

        InstalledToolMetaViewState(
            channelId = channelId,
            applicationType = toolState.toolId,
            build = buildNumber,
            title = toolName,
            settings = run {
                // This is true only if the descriptor, its tools and allowUpdate are all non-null
                // and allowUpdate is false. A null descriptor gives null == false, which is false,
                // so update metadata is still built.
                val noUpdateRequired = environmentDescriptor?.tools?.allowUpdate == false
                val enterpriseSettingsForUpdate = if (noUpdateRequired) null else {
                    // The lock flag is copied alongside the value, so the view can show an
                    // automatic-update choice that cannot be changed.
                    InstalledToolSettingsViewState.UpdateMetadata(
                        installUpdatesAutomatically = LockableValue(
                            toolSettings.installUpdateAutomatically.value,
                            toolSettings.installUpdateAutomatically.isLocked
                        ),
                        updateToOptions = toolSettings.updateToOptions.map {
                            // Each option is copied field by field into the view type, which keeps
                            // the settings order and texts.
                            InstalledToolSettingsViewState.UpdateOption(
                                order = it.order,
                                text = it.text,
                                description = it.description,
                                warning = it.warning,
                                avoidBetterQualities = it.avoidBetterQualities
                            )
                        },
                        selectedUpdateToOption = toolSettings.selectedUpdateToOption,
                        keepUsingVersionToggle = toolSettings.keepUsingVersionToggle,
                        keepUsingVersionName = toolSettings.keepUsingVersionName,
                        readyToUpdate = toolState.changeOptions.isReadyToApply,
                    )
                }
                // The same null-tolerant rule applies here: only an explicit allowInstallation of
                // false hides the install location. A missing descriptor or tools section keeps
                // it.
                val enterpriseSettingsForInstallLocation = if (environmentDescriptor?.tools?.allowInstallation == false)
                    null
                else
                    InstalledToolSettingsViewState.InstallLocation(
                        fullPath = toolSettings.installLocation.fullPath.toString(),
                        displayPath = toolSettings.installLocation.displayPath,
                        errorMessage =
                            if (toolState.changeOptions.status == ChangeOptions.Status.DirectoryIsNotWritable) {
                                // The error text is set only for the DirectoryIsNotWritable
                                // status. Every other status leaves errorMessage null.
                                latestI18n.tr("The specified directory is not writable. Tool updates are disabled. [url]https://jb.gg/toolbox-app-tool-directory-permissions|Learn more[/url]")
                            } else {
                                null
                            },
                        displayShowButton = true
                    )
                // uninstallationAllowed uses != false, so a null descriptor or allowUninstallation
                // allows uninstalling. isIdle comes from the current tool state on each emission.
                InstalledToolSettingsViewState(
                    channelId = channelId,
                    installLocation = enterpriseSettingsForInstallLocation,
                    updateMetadata = enterpriseSettingsForUpdate,
                    configurationSection = InstalledToolSettingsViewState.ConfigurationSection(
                        displayName = toolSettings.customName,
                        runAsAdmin = toolState.runAsMode?.let { it == RunAsMode.RunAsAdministrator },
                        runInSplitMode = toolSettings.runInSplitMode,
                        intellijSettings = toolSettings.intelliJOptions?.let {
                            // This is true only when the enterprise settings exist and
                            // allowUnmanagedIdeInstallation holds exactly true. Null settings or a
                            // null value give false.
                            val sharedVmOptionsNotPossibleForUnmanaged =
                                enterpriseSettings?.allowUnmanagedIdeInstallation?.value == true
                            // This block runs only when the settings carry IntelliJ options;
                            // otherwise intellijSettings stays null. A missing defaultXmx becomes
                            // an empty string rather than null.
                            InstalledToolSettingsViewState.IntelliJSettings(
                                defaultSettingsLocation = it.defaultSettingsLocation,
                                useDefaultVmOptions = it.useDefaultVmOptions,
                                xmx = it.xmx,
                                defaultXmx = it.defaultXmx ?: "",
                                dataLocation = it.ideDirectories.getDataLocation(),
                                ideDirectories = it.ideDirectories,
                                reasonForNoCustomVmOptions = it.reasonForNoCustomVmOptions?.localize(latestI18n),
                                reasonForNoSharedVmOptions = if (toolState.isUnmanaged && sharedVmOptionsNotPossibleForUnmanaged) {
                                    // This reason is set only when the tool is unmanaged and the
                                    // flag above is true. Example: an unmanaged tool with that
                                    // enterprise value false gets null, and so does a managed tool
                                    // with it true.
                                    latestI18n.tr("An unmanaged tool cannot share VM options with other tool instances")
                                } else {
                                    null
                                },
                                advancedIDEDirectoryManagementEnabled = advancedIDEDirectoryManagementEnabled
                            )
                        },
                        resetAllSettingsToolName = toolName,
                        shellScript = toolSettings.shellScript?.let { script ->
                            InstalledToolSettingsViewState.ShellScript(script.name, script.defaultName)
                        }
                    ),
                    uninstallationAllowed = environmentDescriptor?.tools?.allowUninstallation != false,
                    isIdle = toolState.state.isIdle()
                )
            },
            about = InstalledToolAboutViewState(
                toolId = toolState.toolId,
                channelId = channelId,
                toolName = toolName,
                icon = toolState.icon,
                versionName = toolState.versionName,
                buildNumber = buildNumber,
                links = toolState.additionalLinks.map { it.toToolLink(toolState.toolId.value, latestI18n) },
                otherVersionsAreAvailable = toolState.otherVersionsAreAvailable,
                whatsNewInTool = whatsNewInTool.takeIf { toolState.whatsNewAvailable },
            ),
            // As on the what's new page: the footer shows an update that is ready to apply, or one
            // pending while the tool is busy with something other than uninstalling.
            footer = update?.let {
                // The footer is built for any known update. actionProgress exists only when the
                // state is Updating and carries a progressState. It receives the i18n flow itself,
                // not the latestI18n snapshot. displayProgress uses the same Updating check, and
                // the what's new link appears only when the update has whatsNew. Worked case for
                // the flag that follows: an update that is not ready while the tool is idle still
                // gets a footer, but displayFooter is false.
                ToolUpdateFooterViewState(
                    whatsNewInTool = whatsNewInTool,
                    installProgress = InstallProgressViewState(
                        title = toolState.state.displayNameStateFlow(latestI18n),
                        actionProgress = (toolState.state as? ToolDescription.Companion.State.Updating)
                            ?.progressState
                            ?.let { progress -> ActionProgressViewModelImpl(progress, i18n) }
                    ),
                    displayProgress = toolState.state is ToolDescription.Companion.State.Updating,
                    displayWhatsNewLink = it.whatsNew != null
                )
            },
            displayFooter = update != null &&
                (update.isReadyToApply || !toolState.state.isIdle() && !toolState.state.isUninstalling()),
        )
    }
}
