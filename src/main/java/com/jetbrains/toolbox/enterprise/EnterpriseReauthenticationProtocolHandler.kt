/*
 * Handles toolbox URIs whose path is /enterprise/reauthenticate by opening the enterprise login
 * URL when there is no valid account. If the config or its machine config has not been loaded, the
 * request is dropped.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import java.net.URI
import org.tinylog.kotlin.Logger

internal class EnterpriseReauthenticationProtocolHandler(
    private val accountManager: AccountManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val urlHandler: UrlHandler,
) : ProtocolHandler {
    override fun canHandle(uri: URI): Boolean {
        return uri.host == "toolbox" && uri.path == "/enterprise/reauthenticate"
    }

    override suspend fun handle(uri: URI) {
        // Both configs must be non-null, because initiateLogin needs the machine config.
        val config = enterpriseConfigManager.config.value ?: return
        val solidConfig = config.machineConfig ?: return

        val enterpriseAccountProvider = accountManager.enterprise
        val account = enterpriseAccountProvider.activeAccount.value
        // A present, unexpired account skips login. A null or expired account goes on to
        // initiateLogin.
        if (account != null && !account.expired) {
            Logger.info("The current account is authenticated")
            return
        }

        Logger.info("Initiating authentication process")
        urlHandler.openUrl(enterpriseAccountProvider.initiateLogin(solidConfig))
    }
}
