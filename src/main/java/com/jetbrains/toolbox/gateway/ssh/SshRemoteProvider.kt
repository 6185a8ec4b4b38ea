/*
 * Owns the list of SSH environments, stores it as JSON in the plugin settings store and restores
 * it at start. It also feeds the hint service with hints built from imported OpenSSH and IntelliJ
 * SSH configs. New environments come from the new-environment page, accepted hints or custom
 * links, and all of them go through createEnvironment. That method optionally validates the
 * connection, caches the typed connection string, adds the environment atomically to the
 * environments flow and asks it to connect. Two collectors on pluginScope save each new
 * environment list and republish filtered hints, and a settings page edits the timeout and the
 * OpenSSH config path.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.gateway.ssh.presentation.defaultPresentableName
import com.jetbrains.toolbox.gateway.ProjectStub
import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.api.core.ServiceLocator
import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.api.core.util.filterNotLoading
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.remoteDev.AbstractRemoteProvider
import com.jetbrains.toolbox.api.remoteDev.ProviderVisibilityState
import com.jetbrains.toolbox.api.remoteDev.connection.ClientHelper
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshConnectionValidator
import com.jetbrains.toolbox.api.remoteDev.ui.EnvironmentUiPageManager
import com.jetbrains.toolbox.api.ui.ToolboxUi
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.api.ui.components.TextField
import com.jetbrains.toolbox.api.ui.components.TextFieldMutable
import com.jetbrains.toolbox.api.ui.components.TextType
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.api.ui.components.ValidationResult
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.DialogService
import com.jetbrains.toolbox.gateway.ToolPathRegisterService
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.error.DuplicateEnvironmentError
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.gateway.hints.EnvironmentHint
import com.jetbrains.toolbox.gateway.hints.EnvironmentHintService
import com.jetbrains.toolbox.gateway.ssh.autocompletion.SshCacheAutocompletionProvider
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigProvider
import com.jetbrains.toolbox.gateway.ssh.configImport.OpenSshImportedConfigsProviderFactory
import com.jetbrains.toolbox.gateway.ssh.hints.IdePathsCache
import com.jetbrains.toolbox.gateway.ssh.hints.IdePathsService
import com.jetbrains.toolbox.gateway.ssh.hints.RejectedHintsCache
import com.jetbrains.toolbox.gateway.ssh.model.Endpoint
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.image
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import java.net.URI
import java.nio.file.Files
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

private const val AUTO_CONNECT_KEY = "TBX_AUTO_CONNECT"

class SshRemoteProvider(
    val pluginScope: CoroutineScope,
    private val settingsStore: PluginSettingsStore,
    private val serviceLocator: ServiceLocator,
) :
    AbstractRemoteProvider(
        id = "SSH"
    ) {

    companion object {
        /**
         * Runs onSucces only to see whether parsing throws: 12 is Valid, while abc or a value past
         * Int range makes toInt throw NumberFormatException and yields Invalid.
         */
        private inline fun validateIntField(value: String, onSucces: (String) -> Unit): ValidationResult {
            try {
                onSucces(value)
                return ValidationResult.Valid
            } catch (_: NumberFormatException) {
                return ValidationResult.Invalid(trl("Invalid number"))
            }
        }

        val sshLogo = jvmResourceReader().image("ssh-logo.svg")

        private const val timeoutSettingName = "timeoutSeconds"
        private const val environmentsJsonSettingName = "envsJson"
    }

    /**
     * ignoreUnknownKeys lets stored JSON that carries extra fields still decode; the same instance
     * is shared with the caches and the new-environment page.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        prettyPrint = true
    }

    /**
     * Starts as a loaded empty list, not a loading state, so the filterNotLoading collectors see a
     * value at once.
     */
    override val environments: MutableStateFlow<LoadableState<List<SshRemoteEnvironment>>> =
        MutableStateFlow(LoadableState.Value(listOf()))

    /**
     * In milliseconds; refreshTimeout overwrites it from the timeoutSeconds setting, with 10
     * seconds when the setting is unset.
     */
    private var myTimeout: Long = 10000L

    private val sshConnectionValidator: SshConnectionValidator =
        serviceLocator.getService(SshConnectionValidator::class.java)

    private val connectionStringCache = SshConnectionStringCache(settingsStore, json)
    private val openSshImportedConfigsProviderFactory =
        serviceLocator.getService(OpenSshImportedConfigsProviderFactory::class.java)

    private val sshCacheAutocompletionProvider: SshCacheAutocompletionProvider = SshCacheAutocompletionProvider(connectionStringCache)

    private val toolboxUi: ToolboxUi = serviceLocator.getService(ToolboxUi::class.java)
    private val environmentUiPageManager: EnvironmentUiPageManager =
        serviceLocator.getService(EnvironmentUiPageManager::class.java)
    private val filesService = serviceLocator.getService(FileSystem::class.java)

    private val rejectedHintsCache = RejectedHintsCache(settingsStore, json)
    private val environmentHintService: EnvironmentHintService =
        serviceLocator.getService(EnvironmentHintService::class.java)

    private val intellijImportProvider: ImportedSshConfigProvider =
        serviceLocator.getService(ImportedSshConfigProvider::class.java)

    private val idePathRegisterService = serviceLocator.getService(ToolPathRegisterService::class.java)
    private val clientHelper = serviceLocator.getService(ClientHelper::class.java)
    private val dialogService = serviceLocator.getService(DialogService::class.java)
    private val i18n = serviceLocator.getService(LocalizableStringFactory::class.java)

    private val idePathsCache = IdePathsCache(settingsStore, json)

    private val idePathService: IdePathsService = IdePathsService(
        idePathsCache,
        idePathRegisterService,
        pluginScope
    )

    private val currentHintsAll = MutableStateFlow<List<EnvironmentHint>>(listOf())

    private val sshConfigPathProvider = SshConfigPathProvider(settingsStore)

    private val localDesktopManager: LocalDesktopManager =
        serviceLocator.getService(LocalDesktopManager::class.java)

    /**
     * Runs before newEnvironmentPage and the properties below it are assigned, because Kotlin
     * initialises in declaration order, so nothing called from here may touch them.
     */
    init {
        refreshTimeout()
        loadEnvironments()
        refreshHints()
    }

    override val noEnvironmentsDescription: String = "Establish an SSH connection to your remote machine"
    override val noEnvironmentsIconResource: ImageResource
        get() = sshLogo

    override fun getIconResource() = sshLogo

    override val canCreateNewEnvironments = true

    override var isSingleEnvironment: Boolean = false
        private set

    private val newEnvironmentPage: SshNewEnvPage =
        SshNewEnvPage(
            toolboxUi,
            sshLogo,
            sshCacheAutocompletionProvider,
            openSshImportedConfigsProviderFactory,
            intellijImportProvider,
            sshConfigPathProvider,
            idePathService,
            json,
            ::createEnvironment,
            ::openEnvironmentPage,
            filesService,
            pluginScope,
            i18n
        )

    val timeoutMillis
        get() = myTimeout

    /**
     * Example: TBX_AUTO_CONNECT with id dev@box:22 becomes TBX_AUTO_CONNECT_ENVdev@box:22, which
     * gives each environment its own setting key.
     */
    private fun String.asEnvSpecific(envId: String): String {
        return "${this}_ENV$envId"
    }

    fun setAutoConnect(devEnvironmentId: String, autoConnect: Boolean) {
        settingsStore["TBX_AUTO_CONNECT".asEnvSpecific(devEnvironmentId)] = autoConnect.toString()
    }

    /**
     * A missing key, or any text other than true (ignoring case), reads as false.
     */
    fun getAutoConnect(devEnvironmentId: String): Boolean {
        return settingsStore["TBX_AUTO_CONNECT".asEnvSpecific(devEnvironmentId)]?.toBoolean() ?: false
    }

    private fun refreshTimeout() {
        // Example: a stored 30 gives 30000; a missing or non-integer value falls back to 10,
        // giving 10000.
        myTimeout = (settingsStore[timeoutSettingName]?.toIntOrNull() ?: 10) * 1000L
    }

    override fun close() {
        environments.value = LoadableState.Value(listOf())
    }

    /**
     * The refresh is launched on the IO dispatcher, so setVisible returns and logs without waiting
     * for hints and page items to be rebuilt.
     */
    override fun setVisible(visibilityState: ProviderVisibilityState) {
        pluginScope.launch(Dispatchers.IO) {
            if (visibilityState.providerVisible) {
                refreshHints()
                newEnvironmentPage.recalculateItems()
            }
        }
        Logger.debug("Visibility changed $visibilityState")
    }

    private fun loadEnvironments() {
        val jsonEncoded = settingsStore[environmentsJsonSettingName]
        // A missing setting leaves the initial empty list, and a stored list with null remotes
        // also yields null here; entries with the same id collapse to the first one.
        val existingEnvironments = jsonEncoded?.let {
            json.decodeFromString(SshPluginSettingsStore.serializer(), jsonEncoded)
                .remotes
                ?.map { SshRemoteEnvironment(this, it, i18n) }
                ?.distinctBy { it.id }
        }

        if (existingEnvironments != null) {
            environments.value = LoadableState.Value(existingEnvironments)
        }

        // Launched after the restored list is assigned, so the first value this collector saves is
        // that list and not the initial empty one; collectLatest drops an encode still running
        // when a newer list arrives.
        pluginScope.launch {
            environments.filterNotLoading().collectLatest { value ->
                val jsonEncodedSettingsStore = json.encodeToString(
                    SshPluginSettingsStore.serializer(),
                    SshPluginSettingsStore(value.map { it.endpoint }.toMutableList())
                )
                settingsStore[environmentsJsonSettingName] = jsonEncodedSettingsStore
            }
        }

        pluginScope.launch {
            // Recomputes the published hints whenever the environment list or the full hint list
            // changes. It leaves out rejected hint ids and any hint whose name equals the name of
            // an existing environment.
            environments.filterNotLoading().combine(currentHintsAll) { envs, hints ->
                val existingRejected = rejectedHintsCache.get()
                val currentEnvironmentNames = envs.map { it.name }
                environmentHintService.setEnvironmentHints(hints.filter {
                    !existingRejected.contains(it.id) && !currentEnvironmentNames.contains(it.name)
                })
            }.collect()

        }
    }

    /**
     * Runs on the Default dispatcher and reports through callbacks: onStart first, then onEnd with
     * the environment id and either null or the error. The returned Job lets callers wait for the
     * work or cancel it.
     */
    private fun createEnvironment(
        singleInputValue: String?,
        endpoint: Endpoint,
        onStart: () -> Unit,
        onEnd: (String, EnvironmentError?) -> Unit,
        withValidation: Boolean = true,
    ): Job =
        pluginScope.launch(Dispatchers.Default) {
            onStart()

            val environment = SshRemoteEnvironment(this@SshRemoteProvider, endpoint, i18n)
            // Matches by id; a duplicate is reported to onEnd and the existing environment is
            // connected instead of adding the new one.
            val existingEnvironment = environments.value.takeIfValue()?.value?.find { it.id == environment.id }
            if (existingEnvironment != null) {
                onEnd(existingEnvironment.id, DuplicateEnvironmentError())
                pluginScope.launch {
                    existingEnvironment.connect()
                }
            } else {
                val error = addEnvironment(environment, singleInputValue, endpoint, withValidation)

                onEnd(environment.id, error)
                if (error == null) {
                    // only connect to environment, if adding it was successful
                    pluginScope.launch { environment.connect() }
                }
                refreshEnvironments()
            }
        }

    private suspend fun addEnvironment(
        environment: SshRemoteEnvironment,
        singleInputValue: String?,
        endpoint: Endpoint,
        withValidation: Boolean
    ): EnvironmentError? {
        // When withValidation is set, the connection is checked first, using a copy of the
        // endpoint that carries the current timeout.
        if (withValidation) {
            val endpointTimeout = endpoint.copy(
                connectionTimeoutMillis = timeoutMillis
            )
            val result =
                try {
                    sshConnectionValidator.validate(
                        with(SshRemoteEnvironment) { endpoint.toUsernameHostPortString() },
                        endpointTimeout
                    )
                } catch (e: ConnectionError) {
                    // A ConnectionError thrown by the validator becomes the result instead of
                    // propagating, so the caller's onEnd receives it.
                    return e
                }

            // A non-empty result list means validation reported problems; they become one
            // ConnectionError and the environment is not added.
            if (result.isNotEmpty()) {
                Logger.warn("Failed to add SSH environment: Connection validation failed")
                return ConnectionError.fromSshValidationFailure(result)
            }
        }

        // Applies to typed input only: the text is cached as a connection string unless it equals
        // an alias in the OpenSSH config, so config aliases are not stored twice, and the page
        // items are then rebuilt.
        singleInputValue?.let { key ->
            val existingCacheKeys = openSshImportedConfigsProviderFactory
                .create(sshConfigPathProvider.configPath)
                .importedSshConfigs
                .flatMap { it.configs().map { config -> config.alias() } }

            if (!existingCacheKeys.contains(key)) {
                connectionStringCache.add(key, endpoint)
                newEnvironmentPage.recalculateItems()
            }
        }

        var added = true
        // update may run its lambda more than once when another writer races it, so added is reset
        // inside the lambda and reflects only the attempt that was stored.
        environments.update { state ->
            added = true
            state.useValue(listOf(environment)) { envs ->
                if (envs.any { it.id == environment.id }) {
                    // An add with the same id that lands between the earlier check in
                    // createEnvironment and this update ends here and is reported as a duplicate;
                    // otherwise the new environment goes first in the list.
                    added = false
                    envs
                } else {
                    listOf(environment) + envs
                }
            }
        }
        if (!added) return DuplicateEnvironmentError()
        LoadableState.Value(listOf(environment) + environments.value)

        return null
    }

    /**
     * Opens the page for a listed environment while it is asked to connect in parallel. The
     * launched job ends only after the page request completes, and an unknown id does nothing.
     */
    private fun openEnvironmentPage(environmentId: String) =
        pluginScope.launch(Dispatchers.Default) {
            val environment = environments.value.takeIfValue()?.value?.find { it.id == environmentId }
            if (environment != null) {
                val request =
                    async { environmentUiPageManager.showEnvironmentPage(environment.id, false) }
                launch { environment.connect() }
                refreshEnvironments()
                request.await()
            }
        }

    override fun getNewEnvironmentUiPage(): UiPage {
        newEnvironmentPage.recalculateItems()
        return newEnvironmentPage
    }

    override fun refresh() {
        refreshEnvironments()
    }

    fun removeEnvironment(environment: SshRemoteEnvironment) {
        pluginScope.launch {
            // Removes the environment by equality from the loaded list; the persistence collector
            // then saves the shorter list.
            environments.update { state -> state.map { it - environment } }
            refreshEnvironments()
        }
    }

    /**
     * Refreshing only rebuilds the hint list; the environment list is not re-read from settings.
     */
    private fun refreshEnvironments() {
        refreshHints()
    }

    /**
     * Built anew on every read, so the open-config action appears only if the config path exists
     * at that moment.
     */
    override val additionalPluginActions: StateFlow<List<ActionDescription>>
        get() {

            val sshSettings: RunnableActionDescription = object : RunnableActionDescription {
                override val label: LocalizableString = i18n.ptrl("SSH Settings")

                override fun run() {
                    // A blank path is accepted; otherwise the path must exist and must not be a
                    // directory.
                    val validator: (String) -> ValidationResult = { v ->
                        if (v.isNotBlank()) {
                            val path = Paths.get(v)
                            if (Files.exists(path)) {
                                if (Files.isDirectory(Paths.get(v))) {
                                    ValidationResult.Invalid(i18n.ptrl("Provided file is a directory"))
                                } else {
                                    ValidationResult.Valid
                                }
                            } else {
                                ValidationResult.Invalid(i18n.ptrl("Provided path doesn't exist"))
                            }
                        } else {
                            ValidationResult.Valid
                        }
                    }

                    val configPathInput: TextFieldMutable = TextField(
                        label = i18n.ptrl("Custom configuration file path: "),
                        initialValue = sshConfigPathProvider.configPath,
                        validator = validator
                    )

                    val timeoutInput: TextFieldMutable = TextField(
                        label = i18n.ptrl("SSH Timeout in seconds"),
                        initialValue = settingsStore[timeoutSettingName] ?: "10",
                        textType = TextType.Integer,
                        validator = {
                            validateIntField(it) { value ->
                                value.toInt()
                            }
                        },
                    )

                    // Nothing is saved while the user types; all settings are applied in
                    // afterHide, when the page is hidden.
                    serviceLocator.getService(ToolboxUi::class.java).showUiPage(object : UiPage(i18n.ptrl("SSH Settings")) {
                        override val fields: StateFlow<List<UiField>> =
                            SingleStateFlow(
                                listOf(
                                    timeoutInput,
                                    configPathInput
                                )
                            )

                        override fun afterHide() {
                            // A timeout that isn't an integer returns here, so neither the timeout
                            // nor the config path from this page is saved.
                            val enteredTimeout = (timeoutInput.contentState.value.toIntOrNull()) ?: return
                            settingsStore[timeoutSettingName] = enteredTimeout.toString()

                            val path = configPathInput.contentState.value

                            // An invalid path is stored as an empty path, while a blank path or an
                            // existing file path is stored as entered; hints are rebuilt from the
                            // new path either way.
                            if (validator(path) != ValidationResult.Valid) {
                                sshConfigPathProvider.configPath =
                                    ""
                                refreshHints()
                            } else {
                                sshConfigPathProvider.configPath = path
                                refreshHints()
                            }

                            newEnvironmentPage.recalculateItems()

                            // Reloads myTimeout from the setting just saved, so timeoutMillis
                            // matches it at once.
                            refreshTimeout()
                        }
                    })
                }
            }

            val openSshConfigAction: RunnableActionDescription = object : RunnableActionDescription {
                override val label: LocalizableString = i18n.ptrl("Open SSH config location")

                override fun run() {
                    localDesktopManager.openPath(
                        path = Paths.get(sshConfigPathProvider.configPath)
                    )
                }
            }

            return SingleStateFlow(
                listOfNotNull(
                    sshSettings,
                    if (filesService.exists(sshConfigPathProvider.configPath.toPath())) openSshConfigAction else null
                )
            )
        }

    override suspend fun handleCustomUri(uri: URI) {
        // Runs in the plugin scope's context rather than the caller's.
        withContext(pluginScope.coroutineContext) {
            try {
                // The command is the last path segment, so a path of /x/environment gives
                // environment; any other command is only logged.
                val command = uri.path.split("/").last()

                if (command == "environment") {
                    // A null result means the user declined, and handling stops without opening
                    // any window.
                    val environmentInfo = SshCustomLinkHandler.createEnvironment(uri, dialogService) ?: run {
                        Logger.info("User rejected the addition of environment from uri '${uri}'")
                        return@withContext
                    }

                    // The link's connection string is put into the page first. The page's own
                    // creation path then runs, and its callback connects the client using the IDE
                    // and project hints from the link.
                    newEnvironmentPage.setUserAndHost(environmentInfo.connectionString)

                    toolboxUi.showWindow()
                    environmentUiPageManager.showPluginEnvironmentsPage(true)

                    newEnvironmentPage.createEnvironment {
                        clientHelper.connectToIde(it, environmentInfo.ideHint, environmentInfo.projectHint)
                    }
                } else {
                    Logger.warn("Unhandled link: $uri")
                }
            } catch (e: IllegalArgumentException) {
                // A malformed link that raises IllegalArgumentException is logged and ignored.
                Logger.warn(e, "Error during handling link '$uri'.")
            }
        }
    }

    /**
     * Rebuilds currentHintsAll from IntelliJ imports followed by OpenSSH config imports; the
     * collector in loadEnvironments then filters and publishes them.
     */
    private fun refreshHints() {
        val openSshImports = openSshImportedConfigsProviderFactory
            .create(sshConfigPathProvider.configPath)
            .importedSshConfigs

        val intellijImports = intellijImportProvider.importedSshConfigs

        val hints = (intellijImports + openSshImports).flatMap { configs ->
            configs.configs().map { config ->
                val hintId = "${configs.source()}_${config.id()}"
                object : EnvironmentHint {
                    override fun getId(): String = hintId
                    override fun getName(): String = config.alias() ?: config.sshConnectionInfo().defaultPresentableName()
                    override fun getDescription(): String = configs.sourceLabel()
                    override fun getEnvironmentId(): String = with(SshRemoteEnvironment) { config.sshConnectionInfo().toUsernameHostPortString() }
                    override fun getSource(): String = configs.source()
                    override fun getProjectStubs(): List<ProjectStub> = config.recentProjects()
                    override fun accept() {
                        // Accepting a hint creates an environment with validation on and no-op
                        // callbacks, so a failure is not reported back to the hint.
                        createEnvironment(null, config.sshConnectionInfo().toEndpoint(config.alias()), {}, { _, _ -> })
                    }
                    override fun reject() {
                        // Rebuilding right after the rejection is stored makes the collector drop
                        // this hint.
                        rejectedHintsCache.add(hintId)
                        refreshHints()
                    }
                }
            }
        }

        // Assigning the state flow wakes the combine collector in loadEnvironments.
        currentHintsAll.value = hints
    }
}
