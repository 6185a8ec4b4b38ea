/*
 * Turns the accounts held by the Space account provider into a list of service instances sorted by
 * instance URL, and starts the browser login for a new Space instance. The connect call verifies
 * the configured URL, asks the provider for a login URL and opens it through the URL handler. The
 * disconnect call hands logout to the provider.
 */
package com.jetbrains.toolbox.accounts.space

import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.services.ServiceGeneratorImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class SpaceServiceGeneratorImpl(
    private val manager: SpaceAccountProvider,
    private val spaceInstanceVerifier: SpaceInstanceVerifier,
    private val urlHandler: UrlHandler,
    coroutineScope: CoroutineScope,
) : ServiceGeneratorImpl<SpaceServiceInstance>("space", true), SpaceServiceGenerator {
    override val fusId: String = "Space"
    /**
     * The list is rebuilt each time the provider's accounts change. Because it is shared eagerly
     * and starts from an empty list, readers get a value before the first emission.
     */
    override val serviceInstances: StateFlow<List<SpaceServiceInstance>> = manager.accounts
        .map { accounts -> accounts.map { account -> SpaceServiceInstance(account, this) }
            .sortedBy { it.instanceUrl } }
        .stateIn(coroutineScope, SharingStarted.Eagerly, listOf())

    override suspend fun connect(config: ServiceConfig) {
        // Configs of other services are ignored
        if (config !is SpaceServiceConfig) return
        // The result of verification is used from here on, not the raw instance URL from the
        // config.
        val instanceUrl = spaceInstanceVerifier.verify(config.instanceUrl)
        val loginUrl = manager.initiateLogin(instanceUrl)
        urlHandler.openUrl(loginUrl)
    }

    override suspend fun disconnect(instanceId: String) {
        manager.logout(instanceId)
    }

    override val requiresLogin = true
}
