/*
 * Builds a Koin module whose singletons are registered only when isTbeTestAccessEnabled() returns
 * true; otherwise the module is empty. The webserver extension gets the TbeTestCommandExecutor
 * singleton through get(), so those two definitions must stay together.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.gateway.impl.ToolCounterpartManagerImpl
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tbe.test.access.api.isTbeTestAccessEnabled
import com.jetbrains.toolbox.webserver.WebserverExtension
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

val tbeTestAccess = module {
    // Returning early leaves the module with no definitions, so none of the bindings below exist
    // when test access is disabled.
    if (!isTbeTestAccessEnabled()) return@module
    Logger.info("Toolbox test access is enabled")
    single { TestJetBrainsProtocolHandler() } bind ProtocolHandler::class
    single { TbeTestCommandExecutor() }
    single {
        TbeTestAccessWebserverExtension(commandExecutor = get())
    } bind WebserverExtension::class
    // Resolving this needs two definitions registered elsewhere under the "fleetToolManager" and
    // "ideaToolManager" qualifiers; Koin fails at resolution if either is missing.
    single<ToolCounterpartManager> {
        ToolCounterpartManagerImpl(
            fleetCounterPartManager = get(qualifier = named("fleetToolManager")),
            ideaCounterpartManager = get(qualifier = named("ideaToolManager"))
        )
    }
    single { RemoteDevCommandExecutor() }
    single { CodeCanvasCommandExecutor() }
    single<AgentDistributionProvider> { CustomizableAgentDistributionProvider() }
}
