/*
 * Registers the API version info for Koin dependency injection.
 */
package com.jetbrains.toolbox.agentNetworkApiUtils

import org.koin.dsl.module

val agentNetworkApiUtilsModule = module {
    // Every lookup of the interface gets this one shared object.
    single<AgentNetworkApiInfoProvider> { AgentNetworkApiInfo }
}
