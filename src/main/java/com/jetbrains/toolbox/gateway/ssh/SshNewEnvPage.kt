/*
 * Drives the form where a user types an SSH target and starts creating an environment from it.
 * Input passes through the autocomplete field's validator. createEnvironment then resolves an
 * Endpoint, either from the data behind a chosen suggestion or by parsing the text, checks that
 * referenced files exist, and hands it to addNewEnvironment, which runs the injected creation
 * callback as one guarded Job. The callbacks onCreatingEnvironment and onCreatedEnvironment toggle
 * isBusy and show an inline error row, an "open existing" prompt with a highlighted id, or pass
 * other errors to the host's notifier. The error row, prompt and highlight are shared by all these
 * paths and are reset when the input changes or the page hides.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.ui.ToolboxUi
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.api.ui.components.ActionLinkField
import com.jetbrains.toolbox.api.ui.components.ActionLinkFieldMutable
import com.jetbrains.toolbox.api.ui.components.AutocompleteTextField
import com.jetbrains.toolbox.api.ui.components.AutocompleteTextField.AutocompleteItem
import com.jetbrains.toolbox.api.ui.components.AutocompleteTextField.ItemGroup
import com.jetbrains.toolbox.api.ui.components.AutocompleteTextField.ValueItem
import com.jetbrains.toolbox.api.ui.components.AutocompleteTextFieldMutable
import com.jetbrains.toolbox.api.ui.components.CallToActionField
import com.jetbrains.toolbox.api.ui.components.CallToActionFieldMutable
import com.jetbrains.toolbox.api.ui.components.FieldModifier
import com.jetbrains.toolbox.api.ui.components.RowGroup
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.api.ui.components.ValidationErrorField
import com.jetbrains.toolbox.api.ui.components.ValidationErrorFieldMutable
import com.jetbrains.toolbox.api.ui.components.ValidationResult
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.error.DuplicateEnvironmentError
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.gateway.ssh.autocompletion.AutocompletionData
import com.jetbrains.toolbox.gateway.ssh.autocompletion.SshAutocompletionProvider
import com.jetbrains.toolbox.gateway.ssh.autocompletion.toAutocompletionProviders
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigProvider
import com.jetbrains.toolbox.gateway.ssh.configImport.OpenSshImportedConfigsProviderFactory
import com.jetbrains.toolbox.gateway.ssh.hints.IdePathsService
import com.jetbrains.toolbox.gateway.ssh.model.Endpoint
import com.jetbrains.toolbox.gateway.ssh.parser.ParsingResult
import com.jetbrains.toolbox.gateway.ssh.parser.SshConnectionStringParser
import com.jetbrains.toolbox.i18n.LocalizableStringEx
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.image.ImageResource

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import okio.FileSystem
import okio.Path.Companion.toPath

import org.tinylog.kotlin.Logger

/**
 * Initial page for a SSH environment. Tries to parse user input and validate it
 */
class SshNewEnvPage(
    internal val toolboxUi: ToolboxUi,
    override val iconResource: ImageResource,
    private val sshCacheAutocompletionProvider: SshAutocompletionProvider,
    private val openSshImportedConfigsProviderFactory: OpenSshImportedConfigsProviderFactory,
    private val intellijImportedConfigProvider: ImportedSshConfigProvider,
    private val sshConfigPathProvider: SshConfigPathProvider,
    private val idePathsService: IdePathsService,
    private val json: Json,
    private val createEnvironment: (
        singeInputValue: String?,
        endPoint: Endpoint,
        onCreation: () -> Unit,
        onEnd: (String, EnvironmentError?) -> Unit
    ) -> Job,
    private val openEnvironmentPage: (environmentId: String) -> Job,
    private val fs: FileSystem,
    private val pluginScope: CoroutineScope,
    internal val i18n: LocalizableStringFactory,
) : UiPage(i18n.ptrl("New SSH Connection")) {

    /**
     * True from onCreatingEnvironment until onCreatedEnvironment or cancel sets it back; also
     * exposed as isBusyCreatingNewEnvironment.
     */
    override val isBusy = MutableStateFlow(false)

    private var defaultUser = System.getProperty("user.name") ?: ""

    private val defaultHost = System.getenv("TOOLBOX_GATEWAY_SSH_PLUGIN_DEFAULT_SSH_HOST") ?: ""

    /**
     * Id of the duplicate environment to highlight, exposed as highlightElementId; null when no
     * duplicate prompt is shown.
     */
    private val highlightEnvironmentId = MutableStateFlow<String?>(null)

    /**
     * Holds the creation job while it runs, so repeated Create clicks reuse it instead of starting
     * another; cleared when that job completes.
     */
    private val connectionJob = AtomicReference<Job?>(null)

    /**
     * Maps each suggestion shown in the field to the autocompletion data it came from, so a picked
     * suggestion can supply its stored endpoint info; rebuilt wholesale by recalculateItems.
     */
    private val mutableItems: MutableMap<AutocompleteItem, AutocompletionData> = mutableMapOf()

    /**
     * Prefilled only when both parts are known: user "dev" and host "box" give "dev@box", but an
     * empty user or host gives an empty field.
     */
    internal val currUserHost = getUserAndHost(
        if (defaultUser.isNotEmpty() && defaultHost.isNotEmpty()) {
            "$defaultUser@$defaultHost"
        } else {
            ""
        }
    )

    private val errorField = ValidationErrorField(i18n.pnotr(""))
    /**
     * Link next to the error text, made visible only for errors that have details to show.
     */
    private val errorActionLinkField = ActionLinkField(emptyRunnableAction).apply {
        visibility.value = false
    }

    /**
     * Shared row for validation, endpoint and connection errors; hidden until one of them sets
     * text and shows it.
     */
    private val errorRow = RowGroup(
        RowGroup.RowField(errorField),
        RowGroup.RowField(errorActionLinkField)
    ).apply {
        visibility.value = false
    }

    /**
     * Prompt shown when creation reports a duplicate; its action is replaced per environment id by
     * setExistingEnvironmentField.
     */
    private val existingEnvironmentField = CallToActionField(i18n.ptrl("The connection already exists"), emptyRunnableAction).apply {
        visibility.value = false
    }

    /**
     * Guards against opening the same existing environment twice while a previous open job is
     * still active.
     */
    private val openingEnvironmentJob = AtomicReference<Job?>(null)


    init {
        pluginScope.launch {
            // Any edit clears error markers; a non-empty edit also hides the duplicate prompt and
            // drops the highlight, since it may no longer apply.
            currUserHost.contentState.collect { contentValue ->
                if (contentValue.isNotEmpty()) {
                    resetExistingEnvironmentField()
                }
                resetErrors()
            }
        }
        // Fills the suggestions once at construction; beforeShow refreshes them each time the page
        // appears.
        recalculateItems()
    }

    fun setUserAndHost(v: String) {
        currUserHost.contentState.value = v
    }

    fun recalculateItems() {
        // Created on every call from the current config path, so a changed path is picked up on
        // the next refresh.
        val openSshImportedConfigProvider =
            openSshImportedConfigsProviderFactory.create(sshConfigPathProvider.configPath)
        val builtInProviders =
            listOf(sshCacheAutocompletionProvider) +
                intellijImportedConfigProvider.toAutocompletionProviders(
                    idePathsService = idePathsService,
                ) +
                openSshImportedConfigProvider.toAutocompletionProviders(
                    idePathsService = idePathsService,
                )

        // Each provider becomes one named group; deleting an item, where the provider allows it,
        // removes the key from that provider and rebuilds the whole list so the field and
        // mutableItems stay in step.
        val items = builtInProviders.flatMap { provider ->
            val group = ItemGroup(provider.name, null)
            provider.getAutocompletions().map { (key, value) ->
                ValueItem(
                    value = key,
                    group = group,
                    onDelete = if (provider.canDelete()) {
                        {
                            provider.delete(key)
                            recalculateItems()
                        }
                    } else {
                        null
                    }
                ) to value
            }
        }
        // The field gets only the items; the item-to-data pairs are kept privately for
        // createEnvironment.
        currUserHost.valuesState.value = items.map { it.first }
        mutableItems.clear()
        mutableItems.putAll(items)
    }

    /**
     * The validator trims, parses with SshConnectionStringParser and turns a parse failure reason
     * into an invalid result; as a side effect every validation also updates the error display.
     */
    private fun getUserAndHost(initialValue: String) = AutocompleteTextField(
        labelText = i18n.ptrl("Enter user@host, just host, or an SSH command line"),
        initialValue = initialValue,
        items = emptyList(),
        autocompleteSuggestionsVisibility = 1f,
        validator = { v ->
            val sshString = v.trim()
            val result = when (val out = SshConnectionStringParser.parse(sshString)) {
                is ParsingResult.Failure -> ValidationResult.Invalid(i18n.pnotr(out.reason))
                is ParsingResult.Success -> ValidationResult.Valid
            }
            updateValidationError(result.errorMessage)
            result
        }
    )

    private fun makeOpenEnvironmentAction(environmentId: String) = object : RunnableActionDescription {
        override val label: LocalizableString = i18n.ptrl("Open")

        override fun run() {
            openExistingEnvironment(environmentId)
        }
    }

    private fun setUserAndHostError(isError: Boolean) {
        if (isError) {
            // Marks the field as erroneous with an empty message; the readable text lives in
            // errorRow instead.
            currUserHost.modifiers.value = listOf(FieldModifier.LocalizableError(i18n.pnotr("")))
        } else {
            currUserHost.modifiers.value = emptyList()
        }
    }

    internal fun resetErrors() {
        setUserAndHostError(false)
        errorRow.visibility.value = false
    }

    /**
     * A null message only clears the field's error marker and leaves errorRow as it is; a non-null
     * one shows the text without the details link.
     */
    internal fun updateValidationError(message: LocalizableString?) {
        val hasError = message != null
        setUserAndHostError(hasError)

        if (hasError) {
            errorField.textState.value = message!!
            errorActionLinkField.visibility.value = false
            errorRow.visibility.value = true
        }
    }

    private fun updateConnectionError(error: EnvironmentError?) {
        // Three cases: no error hides the row; an error without a description that is not
        // composite shows plain text; anything else also shows a Details link that opens the full
        // error in a popup.
        val hasError = when {
            error == null -> {
                errorRow.visibility.value = false
                false
            }

            error.description == null && error !is ConnectionError.CompositeError -> {
                errorField.textState.value = error.localized
                errorActionLinkField.visibility.value = false
                errorRow.visibility.value = true
                true
            }

            else -> {
                val showErrorDescription = object : RunnableActionDescription {
                    override val label = i18n.ptrl("Details")

                    override fun run() {
                        pluginScope.launch {
                            toolboxUi.showErrorInfoPopup(error)
                        }
                    }
                }

                errorField.textState.value = error.localized
                errorActionLinkField.actionState.value = showErrorDescription
                errorActionLinkField.visibility.value = true
                errorRow.visibility.value = true
                true
            }
        }

        setUserAndHostError(hasError)
    }

    /**
     * Shows the prompt with an Open action bound to this id and highlights the same id.
     */
    private fun setExistingEnvironmentField(environmentId: String) {
        existingEnvironmentField.actionState.value = makeOpenEnvironmentAction(environmentId)
        existingEnvironmentField.visibility.value = true
        highlightEnvironmentId.value = environmentId
    }

    internal fun resetExistingEnvironmentField() {
        existingEnvironmentField.visibility.value = false
        highlightEnvironmentId.value = null
    }

    /**
     * Passed to the creation callback as its start hook, so old errors and prompts vanish before
     * the busy state is set.
     */
    internal fun onCreatingEnvironment() {
        resetErrors()
        resetExistingEnvironmentField()
        isBusy.value = true
    }

    private fun onCreatedEnvironment(id: String, error: EnvironmentError?) {
        isBusy.value = false

        // Connection errors go to the inline row, duplicates to the open-existing prompt, and any
        // other non-null error to the host's notifier if one is set; a null error only ends the
        // busy state.
        when (error) {
            is ConnectionError -> updateConnectionError(error)
            is DuplicateEnvironmentError -> setExistingEnvironmentField(id)
            else -> errorNotifier?.let {
                if (error != null) {
                    it(error)
                }
            }
        }
    }

    override fun beforeShow() {
        recalculateItems()
    }

    /**
     * Hiding cancels any creation in flight and clears input, errors and the prompt, so the page
     * reopens empty.
     */
    override fun afterHide() {
        cancel()
        resetErrors()
        currUserHost.contentState.value = ""
        resetExistingEnvironmentField()
    }

    fun addNewEnvironment(
        singleInputValue: String?,
        endpoint: Endpoint,
        additionalOnCreatedEnvironment: (id: String) -> Unit = {}
    ) {
        // Keeps an active job unchanged; otherwise starts a new one whose completion handler
        // clears the slot only if it still holds that job, so a newer job is never cleared by an
        // older one finishing.
        connectionJob.updateAndGet { currJob ->
            if (currJob?.isActive == true) {
                currJob
            } else {
                val nextJob: Job = createEnvironment(
                    singleInputValue,
                    endpoint,
                    ::onCreatingEnvironment
                ) { id, error ->
                    onCreatedEnvironment(id, error)
                    additionalOnCreatedEnvironment(id)
                }

                // Clears the slot however the job ends, including cancellation, so the next Create
                // can start fresh.
                nextJob.invokeOnCompletion {
                    connectionJob.compareAndSet(nextJob, null)
                }

                nextJob
            }
        }
    }

    fun openExistingEnvironment(environmentId: String) {
        openingEnvironmentJob.updateAndGet { currJob ->
            if (currJob?.isActive == true) {
                currJob
            } else {
                // On completion the duplicate prompt is hidden, since the environment it pointed
                // to has now been opened.
                val nextJob: Job = openEnvironmentPage(environmentId)

                nextJob.invokeOnCompletion {
                    resetExistingEnvironmentField()
                    openingEnvironmentJob.compareAndSet(nextJob, null)
                }

                nextJob
            }
        }
    }

    /**
     * Cancels only the creation job; an open job in openingEnvironmentJob keeps running.
     */
    override fun cancel() {
        connectionJob.get()?.cancel()
        isBusy.value = false
    }

    override val isCancellable: StateFlow<Boolean> = MutableStateFlow(true)

    override val fields: StateFlow<List<UiField>> = SingleStateFlow(
        listOfNotNull(
            currUserHost,
            errorRow,
            existingEnvironmentField
        )
    )

    fun createEnvironment(
        onEnd: (environmentId: String) -> Unit = {}
    ) {
        val singleInputValue = currUserHost.contentState.value
        // Empty input starts nothing; createAction.validate reports this case to the user.
        if (singleInputValue.isEmpty()) return

        // Exact match on the untrimmed input against suggestion values; text typed by hand that
        // matches no suggestion falls through to parsing.
        val item = mutableItems.keys
            .filterIsInstance<ValueItem>()
            .find { it.value == singleInputValue }
        val configEntry = item?.let { mutableItems[it] }

        // Stored info from a picked suggestion wins; otherwise the text is parsed, and on failure
        // the reason is shown and nothing is created.
        val endpoint = configEntry?.info?.let {
            it.toEndpoint()
        } ?: run {
            when (val out = EndpointFactory.create(singleInputValue)) {
                is EndpointCreationResult.Failure -> {
                    Logger.warn("Failed to create environment: ${out.reason}")
                    updateValidationError(i18n.ptrl("Failed to create environment: {{reason}}", "reason" to out.reason))
                    return
                }

                is EndpointCreationResult.Success -> {
                    Logger.info("Successfully converted connection string to endpoint info:\n${json.encodeToString(out.connectionInfo)}")
                    if (out.ignoredOptions.isNotEmpty()) {
                        Logger.info("Ignored unused options: ${out.ignoredOptions.joinToString(", ")}")
                    }
                    out.connectionInfo
                }
            }
        }

        // Check if path to ssh config is valid
        endpoint.sshConfigPath?.let {
            if (!fs.exists(it.toPath())) {
                updateValidationError(i18n.ptrl("Config file at path: '{{path}}' doesn't exist", "path" to it))
                return
            }
        }

        // Check if private key path is valid if it exists
        endpoint.privateKeyPaths?.forEach {
            if (!fs.exists(it.toPath())) {
                updateValidationError(i18n.ptrl("Key file at path: '{{path}}' doesn't exist", "path" to it))
                return
            }
        }

        // After creation the suggestion's own onCreate hook runs, the input is cleared only if no
        // error row is showing so a failed target stays editable, then the caller's onEnd gets the
        // id.
        addNewEnvironment(singleInputValue, endpoint, {
            configEntry?.onCreate?.invoke(it)
            if (!errorRow.visibility.value) {
                currUserHost.contentState.value = ""
            }
            onEnd(it)
        })
        // Runs right after starting the job, so it drops any field error marker left from earlier
        // validation.
        updateValidationError(null)
    }

    private val createAction = object : RunnableActionDescription {
        override val label: LocalizableString = i18n.ptrl("Create")

        // Empty input shows EMPTY_SSH_ERROR and fails; otherwise the field's validator runs on the
        // trimmed text, updating the error display, and only a Valid result lets run proceed.
        override fun validate(): Boolean {
            val userAndHostValue = currUserHost.contentState.value
            if (userAndHostValue.isEmpty()) {
                updateValidationError(EMPTY_SSH_ERROR)
                return false
            } else {
                updateValidationError(null)
            }
            val result = currUserHost.validatorState.value?.let { it(userAndHostValue.trim()) }
            return result is ValidationResult.Valid
        }

        override fun run() {
            createEnvironment()
        }
    }

    override val actionButtons: StateFlow<List<RunnableActionDescription>> = SingleStateFlow(listOf(createAction))

    override val isBusyCreatingNewEnvironment: StateFlow<Boolean> = isBusy
    override val highlightElementId: StateFlow<String?> = highlightEnvironmentId


    /**
     * Set by the host page; receives creation errors that are neither connection errors nor
     * duplicates.
     */
    private var errorNotifier: ((Throwable) -> Unit)? = null
    override fun setActionErrorNotifier(notifier: ((Throwable) -> Unit)?) {
        errorNotifier = notifier
    }

    companion object {
        internal val EMPTY_SSH_ERROR = trl("Add the connection string")

        /**
         * Placeholder action for fields whose real action is assigned later; running it does
         * nothing.
         */
        private val emptyRunnableAction = object : RunnableActionDescription {
            override val label: LocalizableStringEx = trl("Empty")

            override fun run() {
                // no-op
            }
        }
    }
}
