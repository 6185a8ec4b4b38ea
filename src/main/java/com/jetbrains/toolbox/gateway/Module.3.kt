/*
 * Registers the gateway's services as Koin singletons, each built lazily on first request and then
 * shared by every consumer. Collaborators are resolved through get, so declaration order inside
 * the module does not matter, but each requested type must be registered in the container when
 * first needed or resolution throws. The SSH entries form a chain: the password store feeds the
 * authentication manager, which the askpass handler and the OpenSSH connection service both use.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.fleet.FleetProtocolHandler
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationManager
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.methods.HostConnectionMethods
import com.jetbrains.toolbox.gateway.project.CachedRemoteProjectSource
import com.jetbrains.toolbox.gateway.project.CustomToolLaunchMethodUpdater
import com.jetbrains.toolbox.gateway.project.RemoteProjectDetector
import com.jetbrains.toolbox.gateway.project.RemoteProjectLauncher
import com.jetbrains.toolbox.gateway.project.RemoteProjectSource
import com.jetbrains.toolbox.gateway.project.RemoteToolLaunchMethodUpdater
import com.jetbrains.toolbox.gateway.ssh.SshAuthenticationManager
import com.jetbrains.toolbox.gateway.ssh.SshExecutableLocation
import com.jetbrains.toolbox.gateway.ssh.SshOutputDumpImpl
import com.jetbrains.toolbox.gateway.ssh.SshPasswordStore
import com.jetbrains.toolbox.gateway.ssh.openssh.GatewayAskpassHandler
import com.jetbrains.toolbox.gateway.ssh.openssh.OpenSshConnectionServiceImpl
import com.jetbrains.toolbox.gateway.ssh.openssh.SshConnectionInfoPreprocessor
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.openssh.OpenSshFactory
import com.jetbrains.toolbox.opensshAskpass.AskpassServiceStarter
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import org.koin.core.qualifier.named
import org.koin.dsl.module

// Koin singletons that build the gateway's remote connection, SSH and project services.
val gatewayModule = module {
    // Bound to the RawInterfacesFactory interface, so callers must request that type. The log
    // collector is the one registered under the remoteLogCollector qualifier, and the
    // I18nManager's state property is read at construction and passed instead of the manager
    // itself.
    single<RawInterfacesFactory> {
        RawInterfacesFactoryImpl(
            get<HostConnectionMethods>(),
            get<AvailableToolProvider>(),
            get<FleetProtocolHandler>(),
            get<ToolCounterpartManager>(),
            get<ToolLogCollector>(named("remoteLogCollector")),
            get<I18nManager>().state,
            get<RemoteToolboxConfigurationManager>(),
            get<ToolToConnectionAssociationManager>(),
            get<RemoteDevLogArchiveCollector>(),
            get<Keychain>(),
            get<CoroutineScope>(),
            get<ImageManager>(),
        )
    }

    // Registered under its concrete class, so it resolves only when that exact type is requested.
    single { GatewayDialogHandlerImpl() }

    single<EnvironmentVisibilityManager> { EnvironmentVisibilityManagerImpl(get<DevEnvironmentManager>()) }

    single { SshPasswordStore(get<Keychain>()) }
    // A single shared instance, so the askpass handler and the connection service work with the
    // same manager.
    single { SshAuthenticationManager(get<DialogManager>(), get<SshPasswordStore>(), get<CoroutineScope>()) }
    single { GatewayAskpassHandler(get<SshAuthenticationManager>()) }
    single { SshConnectionInfoPreprocessor(get<FileSystem>()) }

    single {
        // getOrNull lets the service be built with a null dump when no SshOutputDumpImpl is
        // registered, whereas any other missing dependency here throws.
        OpenSshConnectionServiceImpl(
            get<SshExecutableLocation>(),
            get<SshAuthenticationManager>(),
            get<DialogManager>(),
            get<OpenSshFactory>(),
            get<AskpassServiceStarter>(),
            get<GatewayAskpassHandler>(),
            get<SshConnectionInfoPreprocessor>(),
            get<FileSystem>(),
            // the output dump is optional
            getOrNull<SshOutputDumpImpl>(),
            get<CoroutineScope>(),
        )
    }

    single { RemoteProjectLauncher(get<DevEnvironmentManager>(), get<UrlHandler>(), get<CustomLaunchService>()) }
    single { RemoteProjectDetector(get<RemoteProjectSource>()) }

    // This updater resolves RemoteProjectSource while the one below resolves
    // CachedRemoteProjectSource; Koin treats these as separate keys, so each must be registered.
    single { RemoteToolLaunchMethodUpdater(get<RemoteProjectSource>(), get<CoroutineScope>()) }
    single {
        CustomToolLaunchMethodUpdater(get<CachedRemoteProjectSource>(), get<CustomLaunchService>(), get<CoroutineScope>())
    }
}
