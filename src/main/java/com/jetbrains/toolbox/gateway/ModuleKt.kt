/*
 * Registers a Koin module in which each `single` definition creates one shared instance per Koin
 * container, built lazily on first request, with constructor arguments resolved through `get()`.
 * The configuration manager gathers every definition registered as
 * RemoteToolboxConfigurationProvider across the loaded modules. The IDE connection request handler
 * gets a factory lambda rather than a project manager, so a remote-qualified ProjectManager is
 * looked up for each dev environment id when the lambda runs. The SSH output dump is bound under
 * its concrete class and handed to the diagnostic collector factory.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.gateway.config.EnterpriseAccountConfigurationProvider
import com.jetbrains.toolbox.gateway.config.JBAccountConfigurationProvider
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationManager
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationProvider
import com.jetbrains.toolbox.gateway.deploy.JbrDistributionProvider
import com.jetbrains.toolbox.gateway.impl.ClientConnectionHandler
import com.jetbrains.toolbox.gateway.impl.RemoteEventHandler
import com.jetbrains.toolbox.gateway.impl.RemoteProxyPasswordConfigurationProvider
import com.jetbrains.toolbox.gateway.ssh.SshDiagnosticInfoCollectorFactory
import com.jetbrains.toolbox.gateway.ssh.SshExecutableLocation
import com.jetbrains.toolbox.gateway.ssh.SshExecutableLocationImpl
import com.jetbrains.toolbox.gateway.ssh.SshOutputDumpImpl
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigImporter
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigManager
import com.jetbrains.toolbox.gateway.tools.ToolHintParser
import com.jetbrains.toolbox.gateway.tools.ToolHintParserImpl
import com.jetbrains.toolbox.gateway.wrapper.IdeConnectionRequestHandler
import com.jetbrains.toolbox.project.ProjectManager
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.StringQualifier
import org.koin.dsl.module

// Koin definitions that build the remote gateway's configuration, connection,
// event, and SSH services from the current scope.
val gatewayModule = module {
    // Qualifier of the remote project manager handed to the IDE connection handler
    val remote: StringQualifier = feature(PluginGatewayModuleInfoProvider.PLUGIN_GATEWAY)

    // `getAll` returns an empty list when no provider is registered, so the manager is still
    // created in that case.
    single<RemoteToolboxConfigurationManager> {
        RemoteToolboxConfigurationManager(
            configurationProviders = getAll<RemoteToolboxConfigurationProvider>()
        )
    }
    single<JBAccountConfigurationProvider> {
        JBAccountConfigurationProvider(jetBrainsAccountProvider = get())
    }
    single<EnterpriseAccountConfigurationProvider> {
        EnterpriseAccountConfigurationProvider(
            settingsManager = get(),
            toolboxEnterpriseAccountProvider = get(),
            enterpriseConfigManager = get()
        )
    }
    single<RemoteProxyPasswordConfigurationProvider> {
        RemoteProxyPasswordConfigurationProvider(keychain = get())
    }
    single<RemoteEventHandler> {
        RemoteEventHandler(
            notifications = get(),
            snackbarManager = get(),
            urlHandler = get()
        )
    }
    // Has no dependencies, so resolving it never pulls in other definitions.
    single<ToolToConnectionAssociationManager> { ToolToConnectionAssociationManager() }
    single<DevEnvironmentActionProvider> {
        DefaultDevEnvironmentActionProvider(
            remoteDevLogArchiveCollector = get(),
            uiGlobalState = get(),
        )
    }
    // Each argument is matched only by its parameter type, so a missing binding for any of them
    // fails when this handler is first requested, not when the module loads.
    single<ClientConnectionHandler> {
        ClientConnectionHandler(
            devEnvironmentManager = get(),
            clientConnectionTracker = get(),
            sshAuthenticationManager = get(),
            windowManager = get(),
            uiGlobalState = get(),
            i18nManager = get(),
            scope = get()
        )
    }

    single<IntellijSshConfigImporter> {
        IntellijSshConfigImporter(
            fileSystem = get(),
        )
    }

    single<IntellijSshConfigManager> {
        IntellijSshConfigManager(
            toolManager = get(),
            intellijConfigImporter = get(),
        )
    }

    single<JbrDistributionProvider> {
        JbrDistributionProvider()
    }

    // Registered under the remote qualifier, so an unqualified
    // `get<IdeConnectionRequestHandler>()` will not find this definition.
    single<IdeConnectionRequestHandler>(qualifier = remote) {
        IdeConnectionRequestHandler(
            requestParser = get(),
            devEnvironmentManager = get(),
            projectManager = { devEnvironmentId: DevEnvironmentId ->
                get<ProjectManager>(qualifier = remote) {
                    // Each call of the lambda does a new lookup with the id as a parameter: two
                    // calls, for environments A and B, make two lookups. Whether they return
                    // separate instances depends on how the qualified ProjectManager definition is
                    // declared.
                    parametersOf(
                        devEnvironmentId
                    )
                }
            },
            customLaunchService = get(),
            scope = get(),
        )
    }

    single<SshExecutableLocation> {
        SshExecutableLocationImpl(
            settingsManager = get(),
            commonOpenSshPathsProvider = get(),
        )
    }

    // Requests for the interface get the implementation, which is built with no arguments.
    single<ToolHintParser> { ToolHintParserImpl() }

    // Bound only under the concrete class, so a consumer must ask for SshOutputDumpImpl itself, as
    // the factory below does.
    single<SshOutputDumpImpl> {
        SshOutputDumpImpl(
            fileSystem = get(),
            backgroundTaskScheduler = get(),
            clock = get(),
            scope = get()
        )
    }

    single<SshDiagnosticInfoCollectorFactory> {
        // The explicit type argument makes this lookup use the concrete-class binding above.
        SshDiagnosticInfoCollectorFactory(
            sshOutputDumpImpl = get<SshOutputDumpImpl>(),
            fileSystem = get(),
        )
    }

}
