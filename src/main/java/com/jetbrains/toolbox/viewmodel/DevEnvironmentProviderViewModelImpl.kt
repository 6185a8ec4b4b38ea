package com.jetbrains.toolbox.viewmodel

import com.jetbrains.fus.reporting.schema.VarargEventId
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.checkAgainst
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.flatMapState
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.platform.SystemRequirements
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.DevEnvironmentSnapshot
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.gateway.ProjectStub
import com.jetbrains.toolbox.gateway.hints.EnvironmentHint
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.ui.LowResourceWarning
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.ui.images.getImage
import com.jetbrains.toolbox.platform.ui.images.image
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectAvatarIconData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest

class DevEnvironmentProviderViewModelImpl(
    private val provider: DevEnvironmentProvider,
    private val coroutineScope: CoroutineScope,
    private val snackbarManager: SnackbarManager,
    private val logArchiveCollector: RemoteDevLogArchiveCollector,
    private val i18nState: StateFlow<I18n>,
    private val visibilityManager: EnvironmentVisibilityManager,
    private val refreshFlow: SharedFlow<Boolean>?,
    expandNewEnvironmentForm: Boolean,
    private val statisticsManager: StatisticsManager,
    private val providerViewManager: ProviderViewManager,
    private val pluginManager: PluginManager,
    private val availableTools: StateFlow<AvailableTools>,
    private val settings: StateFlow<SelfSettings>,
    private val uiCoroutineScope: CoroutineScope
) : DevEnvironmentProviderViewModel {

    /**
     * Re-read from the provider on every refreshFlow emission, so a replacement page can appear or
     * disappear without rebuilding this view model.
     */
    private val currentReplacementPage = MutableStateFlow(provider.overridePage())

    private val newEnvPage = provider.newEnvironmentPage()

    private val accountDropDown = provider.accountDropDown()

    /**
     * Starts expanded only when requested and the provider currently has no environments; a null
     * list counts as empty.
     */
    private val currentExpandNewEnvironmentForm =
        MutableStateFlow(expandNewEnvironmentForm && provider.environments.value.isNullOrEmpty())

    /**
     * Every new environment list builds a fresh combined flow and switches to it. Null or empty
     * lists take a path with no per-environment flows.
     */
    override val state: StateFlow<ProviderViewState> =
        provider.environments.flatMapState { environments -> buildState(environments) }

    /**
     * Null whenever the provider's own plugin is not installed. Eager sharing keeps a current
     * value ready before any subscriber arrives. The plugin id is the provider id's string value.
     */
    private val pluginState = combine(
        pluginManager.alreadyInstalledPlugins,
        pluginManager.installationProgress,
        pluginManager.availablePluginUpdates
    ) { installedPlugins, progress, availableUpdates ->
        val pluginId = PluginId(provider.id.value)

        val installedPlugin = installedPlugins[pluginId] ?: return@combine null
        val actionProgress = progress[pluginId]
        InstalledPluginViewState(
            id = pluginId,
            name = provider.name,
            version = installedPlugin.version,
            icon = installedPlugin.icon.getImage(),
            bundled = installedPlugin.builtin,
            vendor = installedPlugin.description.organization.name,
            actionProgress = actionProgress,
            update = availableUpdates.firstOrNull { it.xmlId == pluginId }
        )
    }.stateIn(coroutineScope, SharingStarted.Eagerly, null)

    /**
     * Each call launches another collector in the given scope, which runs as long as that scope.
     * With a null refreshFlow the coroutine ends at once and nothing is refreshed.
     */
    override fun refreshProviderPage(uiCoroutineScope: CoroutineScope) {
        uiCoroutineScope.launch {
            // The emitted boolean replaces the form's expanded flag, overriding any earlier
            // toggle.
            refreshFlow?.collectLatest { expand ->
                currentReplacementPage.value = provider.overridePage()
                currentExpandNewEnvironmentForm.value = expand
            }
        }
    }

    override fun toggleNewEnvironmentForm() {
        currentExpandNewEnvironmentForm.value = !currentExpandNewEnvironmentForm.value
    }

    private fun sendEnvironmentHintStatistics(
        event: VarargEventId<FusFieldDescriptions.RemoteDevEnvironmentHintEvent>,
        hint: EnvironmentHint
    ) {
        statisticsManager.logger.logVararg(event) {
            pluginId = provider.id.value
            setEnvironmentId(hint.environmentId)
            hintSource = hint.source
        }
    }

    /**
     * Tools without IntelliJ properties never match. The first match wins, and null means no tool
     * has this product code.
     */
    private fun getIntelliJTool(
        tools: AvailableTools,
        productCode: String
    ): ToolWithVersions? = tools.tools.values.filter {
        val intelliJProperties = it.tool.intelliJProperties
        productCode == intelliJProperties?.productCode?.code
    }.firstOrNull()

    private fun buildState(environments: List<DevEnvironment>?): StateFlow<ProviderViewState> =
        if (environments.isNullOrEmpty()) {
            combineStates(
                currentReplacementPage,
                currentExpandNewEnvironmentForm,
                provider.isLoading,
                provider.environmentHints,
                availableTools,
                settings,
                pluginState
            ) { replacementPage, expand, isLoading, environmentHints, tools, settings, plugin ->
                viewState(
                    expand,
                    replacementPage,
                    emptyList(),
                    environmentHints,
                    isLoading,
                    tools,
                    settings,
                    plugin
                )
            }
        } else {
            // Each environment gets its own derived flows, started lazily in the UI scope and kept
            // for that scope's lifetime.
            val environmentStates = environments.map { env ->
                val envInfoState = env.rawInterfaces.map { rawInterfaces ->
                    rawInterfaces?.settingsService?.getEnvironmentInfo()
                }.stateIn(uiCoroutineScope, SharingStarted.Lazily, null)

                // transformLatest drops the previous service flow whenever the raw interfaces
                // change. A null interface or service emits nothing, so the last known count is
                // kept and no reset to null happens.
                val installedToolsNumberState = env.rawInterfaces.transformLatest { rawInterfaces ->
                    val serviceFlow =
                        rawInterfaces?.remoteToolService?.getInstalledToolsNumber() ?: flowOf()
                    emitAll(serviceFlow)
                }.stateIn(uiCoroutineScope, SharingStarted.Lazily, null)

                // The warning stays null until environment info arrives. An unknown tool count is
                // treated as 0, so the check runs as if no tools are installed.
                combineStates(
                    env.state,
                    env.agentState,
                    env.descriptionState,
                    env.name,
                    envInfoState,
                    installedToolsNumberState
                ) { remoteState, agent, description, envName, environmentsInfo, envToolNumber ->
                    EnvironmentState(
                        environment = env,
                        snapshot = DevEnvironmentSnapshot(remoteState, agent, description, envName),
                        transportStats = env.transportStats,
                        lowResourcesWarning = environmentsInfo?.systemInfo?.checkAgainst(
                            (envToolNumber ?: 0) > 0,
                            SystemRequirements.Remote
                        )
                    )
                }
            }
            // Parameters come in a different order here than in the empty branch; the lambda names
            // follow this order. Any change to these outer inputs rebuilds the inner combination
            // over all environment states, and flatMapState switches to it.
            combineStates(
                currentExpandNewEnvironmentForm,
                currentReplacementPage,
                provider.isLoading,
                provider.environmentHints,
                availableTools,
                settings,
                pluginState
            ) { expand, replacementPage, isLoading, environmentHints, tools, settings, plugin ->
                combineStates(environmentStates) { states ->
                    viewState(
                        expand,
                        replacementPage,
                        states,
                        environmentHints,
                        isLoading,
                        tools,
                        settings,
                        plugin
                    )
                }
            }.flatMapState { it }
        }

    /**
     * Localized values are taken from i18nState at build time, so a language change shows only
     * once some input re-emits.
     */
    private fun viewState(
        currentExpandNewEnvironmentForm: Boolean,
        replacementPage: UiPage?,
        environments: List<EnvironmentState>,
        environmentHints: List<EnvironmentHint>,
        isLoading: Boolean,
        availableTools: AvailableTools,
        settings: SelfSettings,
        plugin: InstalledPluginViewState?
    ) = ProviderViewState(
        id = provider.id,
        name = provider.name,
        canCreateNewEnvironment = provider.canCreateNewEnvironments,
        isLoading = isLoading,
        loadingEnvironmentsDescription = provider.loadingEnvironmentsDescription
            ?: trl("Loading environments…"),
        environments = environments.map {
            // Every environment row uses the provider's icon.
            RemoteEnvironmentViewState(
                id = it.environment.id,
                devEnvironmentProviderId = provider.id,
                name = it.snapshot.name,
                icon = provider.icon?.getImage(),
                environmentState = it.snapshot.environment,
                bandwidthUsage = providerViewManager.settingsGatedBandwidthModel(it.transportStats),
                agentState = it.snapshot.agent,
                description = it.snapshot.description,
                actions = it.environment.actions.mapState(::viewStateActions),
                backgroundColors = provider.backgroundColors,
                secondaryInformation = it.environment.secondaryInformation,
                lowResourcesWarning = it.lowResourcesWarning,
                islandColors = provider.islandColors
            )
        },
        environmentHints = environmentHints.map { environmentHint: EnvironmentHint ->
            EnvironmentHintViewState(
                id = environmentHint.id,
                name = environmentHint.name,
                description = environmentHint.description,
                icon = provider.icon?.getImage(),
                projectStubs = environmentHint.projectStubs.map { projectStub: ProjectStub ->
                    val tool = getIntelliJTool(availableTools, projectStub.productCode)
                    // The exact version is the first version that has a build equal to the stub's
                    // build number.
                    val exactVersion = tool
                        ?.versions
                        ?.firstOrNull {
                            it.builds.any { build ->
                                build.id == BuildNumber(projectStub.buildNumber)
                            }
                        }
                    // With no exact match, the icon falls back to the stable version. The name
                    // falls back to the tool's own name, not the stable version's.
                    val version = exactVersion ?: tool?.stableVersionWithBuilds

                    EnvironmentHintViewState.ProjectStubViewState(
                        name = projectStub.name,
                        description = projectStub.description,
                        iconData = ProjectAvatarIconData(
                            projectStub.name,
                            avatarSeed = projectStub.projectPath
                        ),
                        appName = exactVersion?.version?.name
                            ?: tool?.tool?.name,
                        appIcon = version?.version?.icon?.image
                    )
                },
                onAccept = {
                    sendEnvironmentHintStatistics(
                        Fus.Counters.RemoteDev.suggestedEnvironmentAccepted,
                        environmentHint
                    )
                    environmentHint.accept()
                },
                onReject = {
                    sendEnvironmentHintStatistics(
                        Fus.Counters.RemoteDev.suggestedEnvironmentDeclined,
                        environmentHint
                    )
                    environmentHint.reject()
                }
            )
        },
        noEnvironmentsContent = NoEnvironmentsContent(
            icon = provider.noEnvironmentsIcon?.let {
                // Only the provider with id "spaceport" gets a 264×144 icon; all others use the
                // default size.
                val iconSize =
                    if (provider.id == DevEnvironmentProviderId("spaceport")) NoEnvironmentsContent.IconSize(
                        264,
                        144
                    ) else NoEnvironmentsContent.IconSize.Default
                NoEnvironmentsContent.Icon(it.getImage(), iconSize)
            },
            description = provider.noEnvironmentsDescription?.let { trl(it) }
                ?: trl("Environments will appear here")
        ),
        newEnvironmentPage = newEnvPage,
        accountDropdownField = accountDropDown,
        replacementPage = replacementPage?.let { GatewayUiPageViewModel(it, i18nState.value) },
        actions = provider.extraActions.mapState(::viewStateActions),
        backgroundColors = provider.backgroundColors,
        islandColors = provider.islandColors,
        newEnvironmentPageExpanded = currentExpandNewEnvironmentForm,
        newEnvironmentFormBusyExtensionTime = settings.internal.newEnvironmentFormBusyExtensionTime,
        plugin = plugin
    )

    override fun notifyProviderVisible(visible: Boolean) = provider.setVisible(visible)

    override fun notifyEnvironmentVisible(devEnvironmentId: DevEnvironmentId): AutoCloseable =
        visibilityManager.notifyVisibleStatus(devEnvironmentId)

    /**
     * A throwable without a message shows its class name, e.g. "IllegalStateException".
     */
    override suspend fun showGenericError(throwable: Throwable): SnackbarResult? =
        snackbarManager.showSnackbar(
            snackbarManager.environmentError(
                throwable.message ?: throwable::class.java.simpleName
            )
        )

    private data class EnvironmentState(
        val environment: DevEnvironment,
        val snapshot: DevEnvironmentSnapshot,
        val transportStats: StateFlow<TransportStatistics>,
        val lowResourcesWarning: LowResourceWarning?
    )

    /**
     * Action labels use the language current when the action list emits.
     */
    private fun viewStateActions(actions: List<ActionDescription>) =
        actions.map {
            ActionModel.fromActionDescription(it, i18nState.value)
        }

    /**
     * Runs in coroutineScope, not the UI scope. It uses the same plugin id as pluginState, so
     * progress and the update offer show there.
     */
    override fun installPluginUpdate() {
        coroutineScope.launch {
            val pluginId = PluginId(provider.id.value)
            pluginManager.update(pluginId)
        }
    }
}
