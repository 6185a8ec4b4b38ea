package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.licensing.ToolId
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.toToolLink
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolInstallFooterViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolOverviewViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.UILicenseAgreementManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

internal class AvailableToolMetaViewModelImpl private constructor(
    override val toolVersionsViewModel: ToolVersionsViewModel, override val state: StateFlow<AvailableToolMetaViewState>,
    private val toolId: ApplicationType, private val toolStateManager: ToolStateManager,
    private val uiLicenseAgreementManager: UILicenseAgreementManager,
    private val toolInstallationDialog: ToolInstallationDialog,
    private val scope: CoroutineScope,
) : AvailableToolMetaViewModel {

	companion object {
		suspend fun create(
			toolId: String, toolName: String, toolStateManager: ToolStateManager,
			uiLicenseAgreementManager: UILicenseAgreementManager,
			snackbarManager: SnackbarManager,
			toolInstallationDialog: ToolInstallationDialog,
			i18nState: StateFlow<I18n>, scope: CoroutineScope,
		): AvailableToolMetaViewModel {
			val toolId = ApplicationType(toolId)
			val toolVersionsViewModel =
				ToolVersionsViewModelImpl.create(
					ToolId(toolId),
					toolName,
					toolStateManager,
					uiLicenseAgreementManager,
					snackbarManager, toolInstallationDialog, i18nState, scope
				)
			// Both lookups start before either is awaited, so they run at the same time.
			val availableToolDeferred = scope.async { toolStateManager.getAvailableTool(toolId) }
			val installedToolsDeferred = scope.async { toolStateManager.getOrderedTools(toolId) }
			// Taken once before the state is built, so the combine lambda always has a description
			// to use when the available tool later becomes null.
			val firstTool = availableToolDeferred.await().firstNotNull()
			val flow = availableToolDeferred.await()
			val installedTools = installedToolsDeferred.await()
			val state = combineStates(
				flow,
				installedTools,
				i18nState,
			) { availableTool, installedTools, i18n ->
				// Falls back to the first non-null description when the current one is missing
				val tool = availableTool ?: firstTool
				val stableVersion = tool.stableVersion
				// Only an installed build equal to the stable latest build counts. Other installed
				// builds leave the install footer visible.
				val toolInstanceEntry = installedTools.firstOrNull { it.second.buildNumber == stableVersion.latestBuild }
				val bestDistribution = DistributionId(toolId, stableVersion.name, stableVersion.latestBuild)

				val channelId = toolInstanceEntry?.first
				val toolStatus = toolInstanceEntry?.second?.state
				// True only when a matching entry exists and its state reports installed. A null
				// state counts as not installed.
				val isInstalled =
					if (toolInstanceEntry != null) toolStatus?.isInstalled ?: false else false

				// Without feed-provided links, a single homepage link is built from homeUrl.
				val additionalLinks: List<ProductOverviewAdditionalLink> = tool.additionalLinks
					?: listOf(
						ProductOverviewAdditionalLink(
							"homepage",
							i18n.tr("{{appName}} homepage", "appName" to toolName),
							i18n.tr(tool.homeUrl),
						)
					)
				val description = i18n.tr(tool.description)
				val overview = ToolOverviewViewState(
					toolId,
					description,
					additionalLinks.map { it.toToolLink(toolId.value, i18n) },
					stableVersion.name,
					bestDistribution
				)
				// The footer disappears once the stable build is installed. Progress is shown only
				// while the matching entry is Updating.
				val footer = if (isInstalled) null else ToolInstallFooterViewState(
					i18n.tr("Install {{appName}}", "appName" to "$toolName ${stableVersion.name}"),
					bestDistribution,
					channelId,
					when (toolStatus) {
						is ToolDescription.Companion.State.Updating ->
							InstallProgressViewState(toolStatus.displayNameStateFlow(i18n),
								toolStatus.progressState?.let { ActionProgressViewModelImpl(it, i18nState) })

						else -> null
					}
				)
				return@combineStates AvailableToolMetaViewState(toolId, toolName, overview, footer)
			}
			return AvailableToolMetaViewModelImpl(
				toolVersionsViewModel,
				state,
				toolId,
				toolStateManager,
				uiLicenseAgreementManager,
				toolInstallationDialog,
				scope
			)
		}
	}

	override fun install(distributionId: DistributionId) {
		// Runs on the view model's scope, so this returns before any dialog is shown.
		scope.launch {
			// If the build can no longer be resolved, the install request is dropped without
			// notice.
			val build =
				toolStateManager.getAvailableToolBuild(
					distributionId.toolId,
					distributionId.versionName,
					distributionId.buildNumber
				).value ?: return@launch
			// The installability dialog comes before the license prompt. Installation happens only
			// if both are accepted.
			val result =
				toolInstallationDialog.showDialog(
					toolStateManager.canInstall(
						distributionId.toolId,
						distributionId.versionName,
						distributionId.buildNumber
					)
				)
			if (!result) return@launch
			if (uiLicenseAgreementManager.acceptLicenseAgreement(
					build.toolName,
					build.licenseAgreement
				)
			) {
				toolStateManager.install(
					distributionId.toolId,
					distributionId.versionName,
					distributionId.buildNumber,
					false
				)
			}
		}
	}

	override fun cancelInstallation(toolId: ApplicationType) {
		// The install in progress is the one the footer shows; without a channel there is nothing
		// to cancel.
		val channelId = state.value.installFooter?.channelId ?: return
		scope.launch {
			toolStateManager.cancelInstallOrUpdate(channelId)
		}
	}

	override fun explored() {
		scope.launch { toolStateManager.explored(toolId) }
	}
}
