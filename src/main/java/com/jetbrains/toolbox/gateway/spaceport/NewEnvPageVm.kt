/*
 * Holds the state for a page that creates a development environment from a template. At
 * construction, two coroutines start in the plugin scope. One polls the current account's
 * templates every three seconds (five after a failure) and publishes the non-archived ones. The
 * other reacts to each selected template by saving it as a preset and checking whether its
 * required personal parameters have values. Derived flows such as isBusy and canCreateEnvironment
 * combine loading, selection and creation state, and createEnvironment reports non-cancellation
 * failures through the error manager instead of throwing them.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount
import com.jetbrains.toolbox.gateway.spaceport.utils.LoadingState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class NewEnvPageVm(
    private val currentAccount: StateFlow<SpaceportAccount?>,
    private val actions: SpaceportActions,
    private val settingsStore: CodeCanvasSettings,
    private val logger: Logger,
    private val errorsManager: CodeCanvasErrorManager,
    pluginScope: CoroutineScope,
    private val i18n: LocalizableStringFactory
) {

    /**
     * Only ever moves to Loaded. A failed or skipped fetch leaves the previous value, which is
     * Loading until the first successful load.
     */
    private val templatesState = MutableStateFlow<LoadingState<List<Template>>>(LoadingState.Loading)
    private val creatingInProgressState = MutableStateFlow(false)
    /**
     * Starts true so creation is not blocked before any template has been checked.
     */
    private val requiredParametersState = MutableStateFlow(true)

    val creatingInProgress = creatingInProgressState.asStateFlow()

    /**
     * Null while loading, so the list stays empty until the first successful fetch.
     */
    val templates = templatesState.mapState { (it as? LoadingState.Loaded)?.result }

    val selectedTemplate = MutableStateFlow<Template?>(null)

    val requiredParametersAreSet = requiredParametersState.asStateFlow()

    val isLoading = templatesState.mapState { it is LoadingState.Loading }

    /**
     * The initial value true matches the Loading start. It becomes false only once templates are
     * loaded and no creation is pending.
     */
    val isBusy = templatesState.combine(creatingInProgressState) { templates, pendingCreation ->
        templates == LoadingState.Loading || pendingCreation
    }.stateIn(pluginScope, SharingStarted.Eagerly, true)

    /**
     * For example, with a template selected and its parameters filled, this is false while a
     * creation runs and becomes true again once createEnvironment's finally clears the flag.
     */
    val canCreateEnvironment = combine(
        selectedTemplate,
        requiredParametersState,
        creatingInProgress
    ) { template, paramsFilled, pendingCreation ->
        template != null && paramsFilled && !pendingCreation
    }.stateIn(pluginScope, SharingStarted.Eagerly, false)

    init {
        pluginScope.launch {
            while (isActive) {
                try {
                    updateTemplates()
                    delay(3000)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    logger.error(e, "Failed to load templates")
                    errorsManager.showError(
                        "templates-load-fail",
                        i18n.ptrl("Failed to load templates"),
                        e.message?.let { i18n.pnotr(it) } ?: i18n.ptrl("Unknown error, try again later")
                    )
                    // back off a bit longer after a failure
                    delay(5000)
                }
            }
        }

        pluginScope.launch {
            // collectLatest drops the save and check for a previously selected template if a new
            // one arrives before they finish.
            selectedTemplate
                .filterNotNull()
                .collectLatest { template ->
                    settingsStore.saveTemplatePreset(template.id)
                    requiredParametersState.value = checkPersonalParameters(template)
                }
        }
    }

    private suspend fun updateTemplates() {
        // With no account, nothing is fetched and the loop simply waits for the next attempt.
        val account = currentAccount.value ?: return

        // getOrThrow turns a failed fetch into an exception, which the polling loop catches, logs
        // and shows.
        val newTemplates = actions.fetchTemplates(account).getOrThrow().filterNot { it.archived }

        templatesState.value = LoadingState.Loaded(newTemplates)
    }

    suspend fun createEnvironment(template: Template): DevEnvCreationResult? {
        val account = currentAccount.value ?: return null
        // Set before any request so canCreateEnvironment turns false and repeat creation is
        // blocked. The finally block clears it on every exit, including early failures.
        creatingInProgressState.value = true

        try {
            val warmupResult = actions.getSuitableWarmups(account, template.id)
            val generatedName = actions.generateName(account).getOrThrow()
            // A name-generation failure is raised before the warmup result is checked. Either
            // failure lands in the catch below.
            val warmups = warmupResult.getOrThrow()

            // A warmup snapshot is used only when one has an id and its score is not "NotFound".
            // Otherwise the environment is created without one.
            val warmupId = when {
                warmups.warmup?.id != null && warmups.warmupScore != "NotFound" -> {
                    warmups.warmup.id
                }
                else -> null
            }

            // Parameters without a lastValueId are left out. A template without personal
            // parameters yields null rather than an empty list.
            val personalParams = template.personalUserParameters?.parameters?.mapNotNull { param ->
                param.lastValueId?.let {
                    when (param) {
                        is PersonalParameter.EnvVarParameter -> PersonalParameterMapping.EnvVarParameter(
                            envName = param.name,
                            parameterId = it
                        )

                        is PersonalParameter.FileParameter -> PersonalParameterMapping.FileParameter(
                            mntPath = param.path,
                            parameterId = it
                        )
                    }
                }
            }

            return actions.createDevEnvironment(
                account = account,
                devConfigurationId = template.id,
                warmupSnapshotId = warmupId,
                personalParameters = personalParams,
                reposWithBranch = null,
                name = generatedName
            ).getOrThrow()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            errorsManager.showError(
                "create-failed",
                i18n.ptrl("Failed to create environment"),
                e.message?.let { i18n.pnotr(it) } ?: i18n.ptrl("Unknown error, try again later")
            )
            // Null here means the error was already shown. An early null above means there was no
            // account and nothing was shown.
            return null
        } finally {
            creatingInProgressState.value = false
        }
    }

    private fun checkPersonalParameters(template: Template): Boolean {
        // A template without personal parameters needs nothing filled, so creation is allowed.
        val userParameters = template.personalUserParameters ?: return true

        val required = userParameters.parameters.filter { it.required }
        if (required.isEmpty()) return true // no parameters that must be filled

        // For example, with two required parameters and one lastValueId still null, this returns
        // false.
        return required.all { it.lastValueId != null }
    }
}
