/*
 * Looks up Gateway-related services in the Koin root scope on every call and does not cache them.
 * The getters use get, which throws when no definition is registered. The availability check uses
 * getOrNull, so a missing AgentDistributionProvider gives false instead of an exception.
 */
package com.jetbrains.toolbox.devcontainers.gateway

import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.gateway.ToolToConnectionAssociationManager
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import org.koin.core.component.KoinComponent

class GatewayServices : KoinComponent {
    fun isGatewayIntegrationAvailable(): Boolean =
        getKoin().scopeRegistry.rootScope.getOrNull<AgentDistributionProvider>() != null

    fun getClientHandleManager(): JBClientConnectionHandleManager =
        getKoin().scopeRegistry.rootScope.get()

    fun getToolToConnectionAssociationManager(): ToolToConnectionAssociationManager =
        getKoin().scopeRegistry.rootScope.get()

    fun getClientConnectionTracker(): ClientConnectionTracker =
        getKoin().scopeRegistry.rootScope.get()
}
