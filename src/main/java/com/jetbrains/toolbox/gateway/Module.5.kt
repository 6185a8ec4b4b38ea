package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.gateway.impl.LocalToolStateAggregator
import com.jetbrains.toolbox.gateway.log.DummyRemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.project.DummyRemoteProjectStatusAggregator
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregator
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.tools.LocalToolStateManager
import org.koin.core.module.Module
import org.koin.dsl.module

// Registers the dummy and local singletons for the gateway services.
val dummyGatewayModule: Module = module {
    // Each binding is keyed by its interface, so callers resolve PluginManager rather than the
    // dummy class.
    single<PluginManager> { DummyPluginManager() }
    single<DevEnvironmentManager> { DummyDevEnvironmentManager() }
    single<EnvironmentVisibilityManager> { DummyEnvironmentVisibilityManager() }
    single<RemoteDevLogArchiveCollector> { DummyRemoteDevLogArchiveCollector() }

    single<RemoteProjectStatusAggregator> { DummyRemoteProjectStatusAggregator() }
    // The only non-dummy binding. LocalToolStateManager must come from another loaded module, or
    // resolving ToolStateAggregator fails on first use, because Koin creates singles lazily.
    single<ToolStateAggregator> { LocalToolStateAggregator(get<LocalToolStateManager>()) }
}
