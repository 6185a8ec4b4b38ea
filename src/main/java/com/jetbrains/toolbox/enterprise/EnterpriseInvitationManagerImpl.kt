/*
 * Handles enterprise invitation links and takes a candidate machine config through download and
 * validation. A matching URI is routed by handle. With no config yet, it reads the "url" query
 * parameter and switches the global UI state from Normal to a CandidateEnterpriseConfig modal
 * holding that URL. With a config already present, it shows a snackbar naming the joined company.
 * readAndValidate then downloads the config from the URL, fetches it again from the server URL it
 * names, and accepts it only when both agree. done returns the modal state to Normal.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.common.extensions.toUriOrNull
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigDownloader
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.UntrustedCertificateHandler

import java.net.URI

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first

import org.tinylog.kotlin.Logger

class EnterpriseInvitationManagerImpl(
    private val enterpriseConfig: EnterpriseConfigManager,
    private val enterpriseMachineConfigDownloader: EnterpriseMachineConfigDownloader,
    private val notifications: Notifications,
    private val untrustedCertificateHandler: UntrustedCertificateHandler,
    private val uiGlobalState: UIGlobalState,
    private val windowManager: WindowManager,
    private val snackbarManager: SnackbarManager,
    private val i18n: I18n,
) : EnterpriseInvitationManager {

    override fun canHandle(uri: URI): Boolean {
        // Both parts must match. For example, a URI with host "toolbox" and path
        // "/enterprise/config/join" is accepted, but the same path under any other host is not.
        return uri.host == "toolbox" && uri.path.startsWith("/enterprise/config")
    }

    override suspend fun handle(
        uri: URI,
    ) {
        val existingConfig = enterpriseConfig.config.value
        if (existingConfig == null) {
            val query = uri.parseQuery()
            // A link without a "url" parameter is ignored silently: no modal opens and nothing is
            // logged.
            val configURL = query["url"] ?: return
            handleMachineConfigUrl(configURL)
            return
        }
        // An existing config blocks joining another organisation. The window is brought to the
        // front first so the error snackbar is visible to the user.
        windowManager.showWindow()

        val info = snackbarManager.enterpriseOrgJoinError(
            existingConfig.machineConfig.companyName
        )
        snackbarManager.showSnackbar(info)
    }

    override suspend fun handleMachineConfigUrl(machineConfigUrl: String) {
        Logger.info("Asking user permission to accept the candidate user enterprise config")

        // Only the Normal state is replaced. If another modal is already showing, the state is
        // kept and this request is dropped.
        uiGlobalState.updateState { state ->
            if (state is UIModalState.Normal) {
                UIModalState.CandidateEnterpriseConfig(machineConfigUrl)
            } else state
        }
    }

    override suspend fun readAndValidate(configURL: String): ToolboxEnterpriseMachineConfigSuggestion? {
        val initialConfig = readConfigAfterWaitingForCertificate(configURL) ?: return null
        val validatedConfig = readWithCertificatesValidation(initialConfig) ?: return null
        // The server's own endpoint must report the same server URL and trust store as the
        // invitation's config. Any difference rejects the request with an error notification.
        if (validatedConfig.config.tbeServerUrl == initialConfig.config.tbeServerUrl &&
            validatedConfig.config.httpsTrustStore == initialConfig.config.httpsTrustStore
        ) {
            return validatedConfig
        }
        Logger.info { "The initial config was ${initialConfig.config}, but own server config has different URL: ${validatedConfig.config}. Request is ignored" }
        notifications.showErrorMessage(i18n.tr("Inconsistent {{ideServicesName}} login request, it cannot be accepted", "ideServicesName" to "JetBrains IDE Services"))
        return null
    }

    // Reads the config with certificate prompts enabled; if that fails, waits for pending
    // certificate prompts to be resolved and tries once more
    private suspend fun readConfigAfterWaitingForCertificate(configURL: String): ToolboxEnterpriseMachineConfigSuggestion? {
        // Certificate prompts are allowed only during this first read. The finally block switches
        // them off again even if read throws.
        untrustedCertificateHandler.setCertificatePromptsEnabled(true)
        val suggestion = try {
            read(configURL)
        } finally {
            untrustedCertificateHandler.setCertificatePromptsEnabled(false)
        }
        if (suggestion == null) {
            // After a failed first read, this waits up to 30 seconds for the pending prompt list
            // to become empty, then retries once with prompts disabled. If the timeout elapses,
            // the result is null. If no prompts are pending, the retry runs at once.
            return withTimeoutOrNull(30_000) {
                // let's wait for a possible invalid certificate decision
                untrustedCertificateHandler.pendingUntrustedCertificatePrompts.dropWhile { it.isNotEmpty() }.first()

                // and try to read the config again
                read(configURL)
            }
        } else {
            return suggestion
        }
    }

    private suspend fun read(configURL: String): ToolboxEnterpriseMachineConfigSuggestion? {
        Logger.info("Processing the candidate solid enterprise config from url $configURL")

        val configURLAsURI = configURL.toUriOrNull()
        if (configURLAsURI == null) {
            Logger.info("Can't download config from $configURL: not an URI")
            return null
        }
        if (configURLAsURI.scheme == "http" && configURLAsURI.host != "localhost") {
            Logger.info("http:// URLs are unsupported, please use HTTPS")
            return null
        }

        // Each of the three downloader results maps to either a suggestion or null. Both failure
        // results log the error and show a user-visible notification.
        return when (val downloadResult = enterpriseMachineConfigDownloader.downloadMachineConfig(configURL)) {
            is EnterpriseMachineConfigDownloader.Result.NetworkError -> {
                Logger.warn("Unable to download enterprise config from $configURL")
                notifications.showErrorMessage(i18n.tr("Cannot download the configuration file"))
                null
            }

            is EnterpriseMachineConfigDownloader.Result.ParsingError -> {
                Logger.error("Unable to parse enterprise config from $configURL")
                notifications.showErrorMessage(i18n.tr("Cannot parse the configuration file"))
                null
            }

            is EnterpriseMachineConfigDownloader.Result.Success -> {
                ToolboxEnterpriseMachineConfigSuggestion(downloadResult.config)
            }
        }

    }

    /**
     * This second download targets the server named inside the config, not the invitation URL. Its
     * error messages therefore report that server address.
     */
    private suspend fun readWithCertificatesValidation(suggestion: ToolboxEnterpriseMachineConfigSuggestion): ToolboxEnterpriseMachineConfigSuggestion? {
        val tbeMachineConfig = suggestion.config
        Logger.info("Validating server certificates for enterprise config from url $tbeMachineConfig")
        val configURL = tbeMachineConfig.tbeServerUrl.trimEnd('/') + "/api/machine-config"
        return when (val downloadResult = enterpriseMachineConfigDownloader.downloadMachineConfig(configURL)) {
            is EnterpriseMachineConfigDownloader.Result.ParsingError -> {
                Logger.error("Unable to parse enterprise config from ${tbeMachineConfig.tbeServerUrl}")
                notifications.showErrorMessage(i18n.tr("Cannot parse the configuration file"))
                null
            }

            is EnterpriseMachineConfigDownloader.Result.NetworkError -> {
                Logger.error("Unable to download JetBrains IDE Services config from the URL with service ${tbeMachineConfig.tbeServerUrl}")
                notifications.showErrorMessage(
                    i18n.tr(
                        "Cannot download the {{ideServicesName}} configuration from {{serverAddress}}",
                        "ideServicesName" to "JetBrains IDE Services",
                        "serverAddress" to tbeMachineConfig.tbeServerUrl,
                    )
                )
                null
            }

            is EnterpriseMachineConfigDownloader.Result.Success -> {
                ToolboxEnterpriseMachineConfigSuggestion(downloadResult.config)
            }
        }
    }

    /**
     * This closes the candidate-config modal only while it is still the current state, so any
     * other modal that has since replaced it is left untouched.
     */
    override fun done() {
        uiGlobalState.updateState { state ->
            if (state is UIModalState.CandidateEnterpriseConfig) {
                UIModalState.Normal
            } else state
        }
    }

}
