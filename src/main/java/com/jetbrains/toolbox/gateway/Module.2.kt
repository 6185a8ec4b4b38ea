/*
 * Registers five gateway services as Koin singletons, each built by resolving its constructor
 * arguments from the container by type. An instance is created on first lookup once the module is
 * loaded, then reused; a missing registration fails at that creation.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.methods.HostConnectionMethods
import com.jetbrains.toolbox.gateway.ssh.SshConnectionService
import com.jetbrains.toolbox.gateway.ssh.SshDiagnosticInfoCollectorFactory
import com.jetbrains.toolbox.gateway.ssh.SshPasswordStore
import com.jetbrains.toolbox.gateway.station.LogCollectionStationService
import com.jetbrains.toolbox.gateway.wrapper.JavaPluginApiWrapperFactory
import com.jetbrains.toolbox.settings.SettingsManager

import kotlinx.coroutines.CoroutineScope
import org.koin.dsl.module

internal val gatewayModule = module {
    single<JavaPluginApiWrapperFactory> {
        // Each get() supplies exactly one instance of the inferred parameter type, in constructor
        // order; the two getAll() calls instead pass lists of every registered instance of their
        // type, empty if none.
        JavaPluginApiWrapperFactory(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            getAll(),
            get<SshPasswordStore>(),
            get<SshConnectionService>(),
            getAll(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get<SshDiagnosticInfoCollectorFactory>(),
        )
    }

    single<LogCollectionStationService> {
        LogCollectionStationService(
            get<RemoteDevLogArchiveCollector>(),
            get(),
        )
    }

    single<GatewayProtocolHandler> {
        GatewayProtocolHandler(
            get(),
            get(),
            get(),
            get(),
            get(),
        )
    }

    single<ClientConnectionTracker> {
        ClientConnectionTracker(
            get(),
            get(),
            get<AppRestartInhibitor>(),
        )
    }

    single<HostConnectionMethods> {
        // Explicit type arguments on get only name the requested type; the untyped calls take
        // theirs from the matching constructor parameter.
        HostConnectionMethods(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get<SettingsManager>(),
            get<CoroutineScope>()
        )
    }
}
