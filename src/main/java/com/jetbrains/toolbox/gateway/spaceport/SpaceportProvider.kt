/*
 * Connects the host's remote-environment UI to the user's signed-in accounts and keeps their
 * development environments up to date. Building the provider starts coroutines in the plugin
 * scope: they pick an unexpired account as current, poll environments every two seconds (ten
 * seconds after a failure), refresh feature flags every 30 seconds and clear the list on sign-out.
 * `currentAccount` is the shared state that drives polling, feature flags, the reporter and the
 * new-environment page. Sign-in also arrives through custom URIs, whose auth code is used to log
 * in and can start an IDE connection.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.common.coroutines.flow.mapState

import com.jetbrains.toolbox.api.core.auth.AuthEvent

import com.jetbrains.toolbox.api.core.auth.PluginAuthManager

import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.api.core.ServiceLocator
import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.remoteDev.AbstractRemoteProvider
import com.jetbrains.toolbox.api.remoteDev.ProviderVisibilityState
import com.jetbrains.toolbox.api.remoteDev.connection.ClientHelper
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.api.remoteDev.logs.LogCollector
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateColorPalette
import com.jetbrains.toolbox.api.remoteDev.ui.EnvironmentUiPageManager
import com.jetbrains.toolbox.api.ui.ToolboxUi
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.components.AccountDropdownField
import com.jetbrains.toolbox.api.ui.components.UiComponents
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.gateway.CustomLaunchService
import com.jetbrains.toolbox.gateway.DialogService
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportLoginConfiguration
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportPluginAuthInterface
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.image
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader

import java.net.URI
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

class SpaceportProvider(serviceLocator: ServiceLocator) :
    AbstractRemoteProvider("CodeCanvas") {

    /**
     * Starts as not visible; `setVisible` updates it and the same flow is handed to the error
     * manager.
     */
    private val visibilityState = MutableStateFlow(ProviderVisibilityState(false, false))
    override val environments: MutableStateFlow<LoadableState<List<SpaceportEnvironment>>> =
        MutableStateFlow(LoadableState.Loading)

    /**
     * Starts as `Loading` and becomes `Ready` after the first successful environment fetch;
     * nothing shown here sets it back.
     */
    private val state = MutableStateFlow(ProviderState.Loading)

    private val pluginScope = serviceLocator.getService(CoroutineScope::class.java)
    private val downloadManager = serviceLocator.getService(DownloadManager::class.java)
    private val toolboxUi = serviceLocator.getService(ToolboxUi::class.java)
    private val environmentUiPageManager = serviceLocator.getService(EnvironmentUiPageManager::class.java)
    private val localDesktopManager = serviceLocator.getService(LocalDesktopManager::class.java)
    private val agentDistribution = serviceLocator.getService(AgentDistributionProvider::class.java)
    private val logger = serviceLocator.getService(Logger::class.java)
    private val ideManager = serviceLocator.getService(ClientHelper::class.java)
    private val environmentStateColorPalette = serviceLocator.getService(EnvironmentStateColorPalette::class.java)
    private val i18n = serviceLocator.getService(LocalizableStringFactory::class.java)
    private val components = serviceLocator.getService(UiComponents::class.java)
    private val customLaunchService = serviceLocator.getService(CustomLaunchService::class.java)

    private val ideConnectionHelper = IdeConnectionHelper(ideManager, pluginScope)

    /**
     * Init blocks and property initializers run in declaration order, so the factory is stored
     * before any object built below it can read it through the companion.
     */
    init {
        saveLocalizableStringFactory(i18n)
    }

    private val settingsStore = CodeCanvasSettings(serviceLocator.getService(PluginSettingsStore::class.java), logger)
    private val dialogService = serviceLocator.getService(DialogService::class.java)

    /**
     * Null means no usable account. The polling loops and LOGIN events set it, and a LOGOUT event
     * for the same account clears it.
     */
    private val currentAccount = MutableStateFlow<SpaceportAccount?>(null)

    internal val spaceportAuthManager = serviceLocator.getAuthManager(
        SpaceportAccount::class.java, "spaceport",
        SpaceportPluginAuthInterface(downloadManager)
    ).also { spaceportAuthManager ->
        pluginScope.launch {
            // Checks every 300 ms until an unexpired account exists, then ends. After a later
            // sign-out, only a LOGIN event can set the account again.
            while (currentAccount.value == null) {
                val activeAccount = spaceportAuthManager.accountsWithStatus.firstOrNull { !it.expired }?.account
                currentAccount.value = activeAccount
                if (activeAccount == null) {
                    delay(300)
                }
            }
        }
    }

    private val logsCollector = serviceLocator.getService(LogCollector::class.java)

    private val actions = SpaceportActions(spaceportAuthManager, downloadManager, logger)

    /**
     * Stays null until the first successful flag request. The readiness check treats null as not
     * ready, and environments receive it as an empty list.
     */
    private val featureFlags = MutableStateFlow<List<String>?>(null)

    private val errorsManager = CodeCanvasErrorManager(toolboxUi, visibilityState, i18n)
    private val reporter = CodeCanvasReporter(currentAccount, logsCollector, actions, localDesktopManager, logger)
    private val loginPage = SpaceportLoginPage(spacePortLogo, spaceportAuthManager, localDesktopManager, i18n)
    /**
     * `tryRequest` sets this to `Loading` during a request, null on success and `Error` on
     * failure; here it is only logged.
     */
    private val loadingState = MutableStateFlow<State?>(null)
    private val newEnvironmentUiPage = SpaceportNewEnvPage(
        pluginScope = pluginScope,
        actions = actions,
        currentAccount = currentAccount,
        settingsStore = settingsStore,
        errorsManager = errorsManager,
        dialogService = dialogService,
        logger = logger,
        toolboxUi = toolboxUi,
        i18n = i18n,
        components = components
    ) { createdEnv ->
        if (createdEnv != null) {
            // A null result means no environment was created. Otherwise auto-connect is stored,
            // and the list refresh is launched separately so the IDE connection below does not
            // wait for it.
            logger.info("Created environment $createdEnv")
            settingsStore.setAutoConnect(createdEnv.id, true)
            pluginScope.launch {
                updateDevEnvironments()
            }
            environmentUiPageManager.showPluginEnvironmentsPage(force = false)
            ideConnectionHelper.connectToIde(createdEnv.id, createdEnv.ideType.productCode, createdEnv.ideVersionDetails.build)
        }
    }

    init {
        setAuthManager(spaceportAuthManager)

        pluginScope.launch {
            // wait until an account that is not expired becomes available
            while (currentAccount.value == null) {
                val activeAccount = spaceportAuthManager.accountsWithStatus.firstOrNull { !it.expired }?.account
                currentAccount.value = activeAccount
                if (activeAccount == null) {
                    delay(300)
                }
            }
        }

        pluginScope.launch {
            while (isActive) {
                // The delay sits inside `try`, so a failed update skips the two-second wait and
                // takes the ten-second one instead.
                val result = try {
                    updateDevEnvironments()
                    // poll envs every 2 seconds
                    delay(2000)
                    Result.success(Unit)
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the scope ends the loop instead of being logged
                    // and retried.
                    throw e
                } catch (e: Throwable) {
                    Result.failure(e)
                }
                result.onFailure { e ->
                    logger.error(e, "Failed to update environments")
                    // if failed to update environments, try again in 10 seconds
                    delay(10000)
                }
            }
        }

        pluginScope.launch {
            loadingState.collect { loading ->
                logger.debug("Loading state changed: $loading")
            }
        }

        pluginScope.launch {
            // `collectLatest` cancels the previous account's flag loop when the account changes;
            // when the account is null, no loop runs.
            currentAccount.collectLatest { account ->
                if (account != null) {
                    coroutineScope {
                        while (true) {
                            // `coroutineScope` checks for cancellation here, which is how a switch
                            // of account stops this loop.
                            if (!isActive) {
                                break
                            }
                            updateFeatureFlags(account)
                            delay(30000)
                        }
                    }
                }
            }
        }

        pluginScope.launch {
            currentAccount.collect { account ->
                if (account == null) {
                    // On sign-out, each listed environment is disconnected and the list goes back
                    // to `Loading`, so the previous account's environments are not shown.
                    environments.value.takeIfValue()?.value?.forEach { env ->
                        env.disconnect()
                    }
                    environments.value = LoadableState.Loading
                }
            }
        }

        pluginScope.launch {
            // Pairs readiness with the current list. For example, with state `Ready` but flags
            // still null the pair is `(false, envs)`, and nothing is written.
            combine(state, featureFlags, environments) { state, flags, envs ->
                (state == ProviderState.Ready && flags != null) to envs
            }.collectLatest { (isReady, envs) ->
                if (isReady) {
                    // show envs only when the provider is ready
                    environments.value = envs
                }
            }
        }
    }

    /**
     * Follows the account events: signing out of the current account clears it (its environments
     * disconnect), signing in makes the new account current.
     */
    private fun setAuthManager(authManager: PluginAuthManager<SpaceportAccount, SpaceportLoginConfiguration>) {
        pluginScope.launch {
            authManager.events.collect { event ->
                when (event.status) {
                    // Only a logout of the current account clears it; logouts of other accounts
                    // are ignored.
                    AuthEvent.Type.LOGOUT -> if (currentAccount.value?.id == event.accountId) currentAccount.value = null
                    // The account becomes current only if it is listed and not expired; otherwise
                    // the current account stays as it was.
                    AuthEvent.Type.LOGIN -> authManager.accountsWithStatus.firstOrNull { it.account.id == event.accountId && !it.expired }
                        ?.let { currentAccount.value = it.account }
                }
            }
        }
    }

    override val canCreateNewEnvironments: Boolean = true

    override var isSingleEnvironment: Boolean = false
        private set

    /**
     * Runs `block` and returns its value, or returns null on any throwable after logging it and
     * recording the error in `loadingState`. Callers therefore treat null as "request failed".
     */
    private suspend fun <T> tryRequest(
        errorMessage: String,
        accountId: String,
        block: suspend () -> T
    ): T? {
        return try {
            loadingState.value = State.Loading
            block().also {
                loadingState.value = null
            }
        } catch (e: Throwable) {
            logger.warn(e) { "$errorMessage for account $accountId" }
            loadingState.value = State.Error(errorMessage, e)
            null
        }
    }

    override suspend fun handleCustomUri(uri: URI) {
        // Runs on the plugin scope's context rather than the caller's.
        withContext(pluginScope.coroutineContext) {
            // the query carries the auth code, so it is left out of the log
            logger.info("Handling new url: ${uri.scheme}://${uri.rawAuthority ?: ""}${uri.rawPath ?: ""}")

            val query = uri.parseQuery()
            // A URI missing either `code` or `apiUrl` is ignored without a message.
            val authCode = query["code"] ?: return@withContext
            val apiUrl = query["apiUrl"] ?: return@withContext
            val ideTypeId = query["ideTypeId"]
            val ideBuild = query["ideBuild"]
            val devEnvId = query["workspaceId"]

            toolboxUi.showWindow()

            val loggedIn = spaceportAuthManager.login(SpaceportLoginConfiguration(apiUrl), authCode)
            if (!loggedIn) {
                logger.info("Failed to login to $apiUrl")
                return@withContext
            }
            // asked for once signed in, so the page shown is the environments list, not the login page
            environmentUiPageManager.showPluginEnvironmentsPage(force = false)

            // Fetched right away so the new account's environments appear without waiting for the
            // next poll.
            updateDevEnvironments()

            if (devEnvId != null) {
                settingsStore.setAutoConnect(devEnvId, true)
            }

            // An IDE connection needs all three values. For example, `workspaceId` without
            // `ideBuild` only turns on auto-connect.
            if (ideTypeId != null && ideBuild != null && devEnvId != null) {
                ideConnectionHelper.connectToIde(devEnvId, ideTypeId, ideBuild)
            }
        }
    }

    internal suspend fun updateFeatureFlags(account: SpaceportAccount) {
        actions.getFeatureFlags(account)
            .onSuccess { featureFlags.value = it }
            .onFailure { e -> logger.warn(e) { "Failed to load feature flags for account ${account.id}" } }
    }

    internal suspend fun updateDevEnvironments() {
        // Does nothing without a current account. Environments in the `Deleting` or `Deleted`
        // state are dropped from the result.
        val account = currentAccount.value ?: return
        val devEnvironments = tryRequest("Failed to load environments", account.id) {
            actions.fetchSpaceportDevEnvironments(account).getOrThrow().filter {
                it.state != "Deleting" && it.state != "Deleted"
            }
        } ?: return
        logger.trace { "Polled ${devEnvironments.size} environments for ${account.username}" }
        environments.value = LoadableState.Value(devEnvironments.map {
            toEnvironmentView(it, account)
        })

        if (state.value == ProviderState.Loading) {
            // mark the provider as ready on the first response from the server
            state.value = ProviderState.Ready
        }
    }

    private fun toEnvironmentView(devEnv: DevEnv, account: SpaceportAccount): SpaceportEnvironment {
        // a helper method to reuse the same EnvironmentView and update the state of an existing one
        val environmentToUpdate = environments.value.takeIfValue()?.value?.firstOrNull { it.id == devEnv.id }
        return if (environmentToUpdate != null) {
            environmentToUpdate.update(devEnv)
            environmentToUpdate
        } else {
            SpaceportEnvironment(
                devEnv, account.instanceUrl, actions, account, pluginScope, downloadManager, agentDistribution,
                localDesktopManager, toolboxUi, errorsManager, logger, environmentStateColorPalette,
                featureFlags.mapState { it.orEmpty() }, settingsStore, ideConnectionHelper, reporter, customLaunchService, i18n
            )
        }
    }

    override fun close() {
        // Publishes an empty list rather than `Loading`.
        environments.value = LoadableState.Value(emptyList())
    }

    override fun getIconResource(): ImageResource {
        return spacePortLogo
    }

    override val noEnvironmentsIconResource: ImageResource
        get() = noEnvironmentsIcon

    override fun setVisible(visibilityState: ProviderVisibilityState) {
        logger.debug("CodeCanvas visibility state changed: $visibilityState")
        this.visibilityState.value = visibilityState
    }

    override fun getNewEnvironmentUiPage(): UiPage {
        return newEnvironmentUiPage
    }

    override val additionalPluginActions: StateFlow<List<ActionDescription>> =
        SingleStateFlow(emptyList())

    override fun getAccountDropDown(): AccountDropdownField? {
        val accountsWithStatus = spaceportAuthManager.accountsWithStatus
        // Logs out every listed account, expired ones included, and then asks for the environments
        // page.
        val logout: () -> Unit = {
            pluginScope.launch {
                accountsWithStatus.map { it.account }.forEach { account ->
                    spaceportAuthManager.logout(account.id)
                }
                environmentUiPageManager.showPluginEnvironmentsPage(force = false)
            }
        }

        //if no account is logged in there is no account to display
        if (accountsWithStatus.all { it.expired })
            return null

        // Shows the domain of the first unexpired account; the empty-string fallback is only
        // reached if that account has no domain.
        val domain = accountsWithStatus.firstOrNull { !it.expired }?.account?.domain ?: ""

        return AccountDropdownField(i18n.pnotr(domain)) {
            logout()
        }
    }

    override fun getOverrideUiPage(): UiPage? {
        // The login page replaces the normal page whenever no unexpired account exists.
        val anyLoggedIn = spaceportAuthManager.accountsWithStatus.any { !it.expired }
        return if (!anyLoggedIn)
            loginPage
        else null
    }

    companion object {
        /**
         * Reading `localizableStringFactory` before `saveLocalizableStringFactory` has run throws
         * `UninitializedPropertyAccessException`. Each new provider overwrites the stored factory.
         */
        private lateinit var _localizableStringFactory: LocalizableStringFactory
        val localizableStringFactory: LocalizableStringFactory
            get() = _localizableStringFactory

        fun saveLocalizableStringFactory(factory: LocalizableStringFactory) {
            _localizableStringFactory = factory
        }

        private val reader = jvmResourceReader()
        /**
         * Companion values, so each image is loaded once for the class and shared by all
         * instances.
         */
        val spacePortLogo = reader.image("codecanvas-logo.svg", false)
        val noEnvironmentsIcon = reader.image("no-space-environments.svg", false)
    }
}
