/*
 * Holds the state behind a form for creating a development environment from a template: the
 * environment name, personal parameter values, per-repository branch choices, and busy and
 * validity flags. Construction starts background coroutines that load a generated name, repository
 * branches and the account's parameters, and keep re-fetching the template. Every loaded template
 * is mapped into TemplateParametersState, whose required entries feed isValid. createEnvironment
 * reads that snapshot together with the branch overrides and the name, and sends them in one
 * creation request.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.flatMapState
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount
import com.jetbrains.toolbox.gateway.spaceport.utils.LoadingState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * All background work runs in the given coroutineScope, so cancelling that scope stops the
 * template polling and the parameter refresh loop.
 */
class EnvParametersVm(
    private val template: Template,
    internal val account: SpaceportAccount,
    internal val spaceportActions: SpaceportActions,
    private val errorsManager: CodeCanvasErrorManager,
    private val logger: Logger,
    private val i18n: LocalizableStringFactory,
    private val coroutineScope: CoroutineScope
) {

    // Loading State
    private val nameState = MutableStateFlow<LoadingState<String>>(LoadingState.Loading)
    /**
     * Each loading slot starts as Loading and is moved to Loaded or Failed by its loader; isBusy
     * reads these slots.
     */
    private val repoBranchesState = MutableStateFlow<LoadingState<Map<String, List<String>>>>(LoadingState.Loading)
    private val availableParametersState = MutableStateFlow<LoadingState<List<UserParameter>>>(LoadingState.Loading)
    private val creatingInProgressState = MutableStateFlow(false)

    val templateState: MutableStateFlow<Template> = MutableStateFlow(template)

    /**
     * Recomputed on every template update; value flows are taken from initialPersonalParameters
     * via getOrPut, so a value the user picked survives template refreshes when its label stays
     * the same.
     */
    val templateParametersState: StateFlow<TemplateParametersState> = templateState.mapState { template ->
        val parameters = template.personalUserParameters?.parameters ?: emptyList()
        val personalParametersValues = template.personalUserParameters?.parameters?.associate {
            it.label() to initialPersonalParameters.getOrPut(it.label()) { MutableStateFlow(it.lastValueId) }
        } ?: emptyMap()
        // Required parameters are keyed by path for file parameters and by name for env-var
        // parameters, which must match label() for the lookup in requiredParamsAreFilled to find
        // them.
        val requiredParams = template.personalUserParameters?.parameters?.filter { it.required }
            ?.map { when (it) {
                is PersonalParameter.FileParameter -> it.path
                is PersonalParameter.EnvVarParameter -> it.name
            }} ?: emptyList()
        TemplateParametersState(
            parameters = parameters,
            personalParametersValues = personalParametersValues,
            requiredParams = requiredParams
        )
    }

    // Input fields
    val name = MutableStateFlow("")
    val availableParameters = availableParametersState.asStateFlow()
    /**
     * One extra buffer slot lets createPersonalParameter's emit return without waiting for the
     * collector.
     */
    private val parametersRefreshTrigger = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    private val initialPersonalParameters = template.personalUserParameters?.parameters?.associate {
        it.label() to MutableStateFlow<String?>(it.lastValueId)
    }?.toMutableMap() ?: mutableMapOf()

    /**
     * A connection without a default branch maps to "default". branchOverrides starts from the
     * same value, so a repository is sent only after its branch is changed.
     */
    val defaultBranches = template.repoConnections?.associate { it.connection.id to  (it.defaultBranch ?: "default")}
        ?: emptyMap()
    /**
     * Both Loading and Failed states show as an empty map.
     */
    val repoBranches: StateFlow<Map<String, List<String>>> =
        repoBranchesState.mapState { (it as? LoadingState.Loaded)?.result ?: emptyMap() }
    val branchOverrides = template.repoConnections?.associate { it.connection.id to MutableStateFlow(it.defaultBranch ?: "default") }
        ?: emptyMap()

    // Computed states
    val isBusy = combineStates(nameState, repoBranchesState, availableParametersState, creatingInProgressState) {
        // True while any initial load is still Loading or a creation request is running; Failed
        // counts as not busy.
        nameState, repoBranchesState, userParamsState, creatingInProgressState ->
        nameState == LoadingState.Loading ||
                repoBranchesState == LoadingState.Loading ||
                userParamsState == LoadingState.Loading ||
                creatingInProgressState
    }

    /**
     * Required labels with no value flow are dropped. If none remain, the result is a constant
     * true; otherwise all remaining values must be non-null and non-empty.
     */
    private val requiredParamsAreFilled: StateFlow<Boolean> = templateParametersState.flatMapState { templateState ->
        val requiredParams = templateState.requiredParams.mapNotNull { templateState.personalParametersValues[it] }
        if (requiredParams.isEmpty()) MutableStateFlow(true)
        else requiredParams.combineStates { requiredParams ->  requiredParams.all { !it.isNullOrEmpty() } }
    }

    /**
     * A name that is only whitespace makes the form invalid even when every required parameter is
     * filled.
     */
    val isValid = combineStates(name, requiredParamsAreFilled) { name, requiredParamsAreFilled ->
        name.isNotBlank() && requiredParamsAreFilled
    }

    /**
     * Launches four independent coroutines. Their results arrive in any order and update only
     * their own state slots.
     */
    init {
        if (repoBranchesState.value == LoadingState.Loading) loadRepositoryBranches()
        if (nameState.value == LoadingState.Loading) generateRandomName()
        startParametersPolling()
        startTemplatePolling()
    }

    /**
     * On success, the parameter list is reloaded through the refresh trigger. On failure, the
     * server message is shown, or a fixed fallback text if there is none.
     */
    suspend fun createPersonalParameter(key: String, value: String) {
        val createParameterResult = spaceportActions.createNewParameter(account, key, value)

        createParameterResult.onSuccess {
            parametersRefreshTrigger.emit(Unit)
        }
        createParameterResult.onFailure {
            val errorMessage = it.message?.let(i18n::pnotr) ?: i18n.ptrl("Couldn't create parameter. Try again later")

            errorsManager.showError(
                "create-parameter-failed",
                i18n.ptrl("Failed to create new parameter"),
                errorMessage
            )
        }
    }

    /**
     * Returns null when the form is invalid or the request fails; failures are shown through
     * errorsManager instead of being thrown.
     */
    suspend fun createEnvironment(): DevEnvCreationResult? {
        if (isValid.value.not()) return null

        creatingInProgressState.value = true

        val currentTemplate = templateParametersState.value
        // Parameters whose selected value is null are left out of the request instead of being
        // sent empty.
        val finalParameters = currentTemplate.parameters.mapNotNull {
            when (it) {
                is PersonalParameter.EnvVarParameter -> {
                    currentTemplate.personalParametersValues[it.name]?.value?.let { value ->
                        PersonalParameterMapping.EnvVarParameter(
                            envName = it.name,
                            parameterId = value
                        )
                    }
                }

                is PersonalParameter.FileParameter -> {
                    currentTemplate.personalParametersValues[it.path]?.value?.let { value ->
                        PersonalParameterMapping.FileParameter(
                            mntPath = it.path,
                            parameterId = value
                        )
                    }
                }
            }
        }
        // Only repositories whose chosen branch differs from the default are sent, for example
        // repoA still on "main" is skipped, while repoB changed to "feature" becomes
        // RepoWithBranch("repoB", "feature").
        val nonDefaultBranches = branchOverrides
            .filter { (key, value) -> value.value != defaultBranches[key] }
            .map { RepoWithBranch(it.key, it.value.value) }

        val result = try {
            // A warmup snapshot is used only when the score is not "NotFound"; a failed lookup
            // aborts creation through getOrThrow.
            val warmup = spaceportActions.getSuitableWarmups(account, template.id).getOrThrow().let {
                if (it.warmupScore != "NotFound") it.warmup?.id
                else null
            }

            Result.success(
                spaceportActions.createDevEnvironment(
                    account = account,
                    devConfigurationId = template.id,
                    warmupSnapshotId = warmup,
                    personalParameters = finalParameters,
                    reposWithBranch = nonDefaultBranches,
                    name = name.value
                ).getOrThrow()
            )
        } catch (e: CancellationException) {
            // Cancellation resets the busy flag before rethrowing, because the code after the try
            // is skipped in that case.
            creatingInProgressState.value = false
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        val errorMessage = result.exceptionOrNull()?.let { exception ->
            exception.message?.let { i18n.pnotr(it) } ?: i18n.ptrl("Unknown error, try again later")
        }
        if (errorMessage != null) {
            errorsManager.showError(
                id = "envs-load-fail",
                title = i18n.ptrl("Failed to create environment"),
                message = errorMessage
            )
        }

        creatingInProgressState.value = false

        return result.getOrNull()
    }

    /**
     * Re-fetches the template until the scope is cancelled. After a failure the wait doubles up to
     * 15 s (2 s, 4 s, 8 s, then 15 s). Any success resets it to 1 s.
     */
    private fun startTemplatePolling() {
        coroutineScope.launch {
            var sleepTime = 1000L
            val maxDelay = 15_000L

            while (isActive) {
                val templateResult = spaceportActions.fetchTemplate(account, templateState.value.id)
                templateResult.onSuccess { template ->
                    templateState.value = template
                    sleepTime = 1000L
                }
                templateResult.onFailure {
                    logger.error(it, "Failed to update template")
                    sleepTime = minOf(sleepTime * 2, maxDelay)
                }
                delay(sleepTime)
            }
        }
    }

    /**
     * An empty query returns no branches without a request; a failed request is logged and also
     * yields an empty list.
     */
    suspend fun fetchBranchesForQuery(repoId: String, branchQuery: String): List<String> {
        if (branchQuery.isEmpty()) return emptyList()

        val result = spaceportActions.getRepoBranches(account, repoId, branchQuery)

        result.onFailure {
            logger.error(it, "Failed to load repository branches for query: $branchQuery")
        }
        return result.getOrDefault(emptyList())
    }

    /**
     * Loads every repository connection in parallel. awaitAll fails as soon as one load fails, so
     * a single bad repository puts the whole state into Failed. A template without connections
     * loads an empty map.
     */
    private fun loadRepositoryBranches() {
        coroutineScope.launch {
            val result = try {
                Result.success(
                    template.repoConnections?.map {
                        // Each async result must be a key–value pair for toMap to build the
                        // repository-to-branches map.
                        async {
                            loadRepoBranches(it)
                        }
                    }
                        ?.awaitAll()
                        ?.toMap()
                        ?: emptyMap()
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            result.onSuccess { branches ->
                repoBranchesState.value = LoadingState.Loaded(branches)
            }
            result.onFailure { exception ->
                logger.error(exception, "Failed to load repository branches")
                repoBranchesState.value = LoadingState.Failed(exception)

                val message = exception.message?.let { i18n.pnotr(it) }
                    ?: i18n.ptrl("Unknown error occurred while loading. Changing branches is not available. Try again later")

                errorsManager.showError(
                    id = "branches-load-failed",
                    title = i18n.ptrl("Failed to load repository branches"),
                    message = message
                )
            }
        }
    }

    /**
     * Updates availableParametersState itself as well as returning the result, so callers need not
     * store it.
     */
    internal suspend fun loadProfileParameters(): Result<List<UserParameter>> {
        val result = spaceportActions.getMyParameters(account)
        result.onSuccess { parameters ->
            availableParametersState.value = LoadingState.Loaded(parameters)
        }
        result.onFailure { error ->
            availableParametersState.value = LoadingState.Failed(error)
            val message = error.message?.let { i18n.pnotr(it) }
                ?: i18n.ptrl("Unknown error occurred while loading.")

            errorsManager.showError(
                id = "parameters-load-failed",
                title = i18n.ptrl("Failed to load personal parameters"),
                message = message
            )
        }

        return result
    }

    /**
     * Starts polling for account parameters.
     *
     * Parameters are polled:
     * - First immediately
     * - When notified the parameters list is updated through [parametersRefreshTrigger]
     */
    private fun startParametersPolling() {
        // collectLatest cancels a load still in progress when a new refresh trigger arrives, so
        // only the newest request writes to the state.
        coroutineScope.launch {
            merge(
                flowOf(Unit),
                parametersRefreshTrigger.asSharedFlow()
            ).collectLatest {
                loadProfileParameters()
            }
        }
    }

    private fun generateRandomName() {
        coroutineScope.launch {
            // A failed name request leaves the name empty, which keeps isValid false until the
            // user types one.
            val name = spaceportActions.generateName(account).getOrElse { "" }
            nameState.value = LoadingState.Loaded(name)
            // Writes the generated name into the editable field; nameState only records that the
            // name load has finished.
            this@EnvParametersVm.name.value = name
        }
    }
}
