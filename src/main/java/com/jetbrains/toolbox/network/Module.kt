/*
 * Koin module that wires the networking singletons: certificates, custom headers, region URL
 * mapping, proxy authentication, two download managers and a built-in HTTP server. Both download
 * managers are built from the same shared pieces and differ only in their auth interceptors and
 * dispatcher. Singles are created lazily, so the server starts only when something first resolves
 * it.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.network.httpServer.BuiltInServer
import com.jetbrains.toolbox.network.httpServer.BuiltInServerImpl
import com.jetbrains.toolbox.network.httpServer.ServerAddress
import com.jetbrains.toolbox.network.httpServer.websocket.WebSocketHandshakeHandler
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketClientFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val networkModule = module {
    // The bind makes this contributor visible to the getAll() calls for header contributors below.
    single { UserProvidedCustomHeaderContributor(get()) } bind CustomHeaderContributor::class

    single<UntrustedCertificateHandler> { UntrustedCertificateHandlerImpl() }

    // One instance answers requests for both CertificateManagerImpl and CertificateManager.
    single<CertificateManagerImpl> { CertificateManagerImpl(get(), get(named("cacerts")), get()) } bind CertificateManager::class

    single {
        RegionUrlMapper(get())
    }

    // Unlike DownloadManager, this manager gets an empty authInterceptors list and
    // authTokenRequestsDispatcher.
    single<BasicDownloadManager> {
        DownloadManagerImpl(
            settingsManager = get(),
            certificateManager = get(),
            proxyAuthenticator = get(),
            customHeaderContributors = getAll(),
            regionUrlMapperInterceptor = get<RegionUrlMapper>().interceptor,
            authInterceptors = emptyList(),
            wellKnownPaths = get(),
            fileSystem = get(),
            clock = get(),
            dispatcher = authTokenRequestsDispatcher,
            coroutineScope = get()
        )
    }

    single<DownloadManager> {
        DownloadManagerImpl(
            settingsManager = get(),
            certificateManager = get(),
            proxyAuthenticator = get(),
            customHeaderContributors = getAll(),
            regionUrlMapperInterceptor = get<RegionUrlMapper>().interceptor,
            authInterceptors = getAll(),
            wellKnownPaths = get(),
            fileSystem = get(),
            clock = get(),
            dispatcher = dispatcher,
            coroutineScope = get()
        )
    }

    single<ProxyAuthenticator> {
        // The callback only launches the event in the shared scope and returns at once, without
        // waiting for the UI to handle it.
        ProxyAuthenticator(get()) {
            get<CoroutineScope>().launch {
                get<UIGlobalState>().processEvent(UIEvent.ProxyCredentialsRequired(it))
            }
        }
    }

    // Wrap every registered WebsocketClientFactory in a WebSocketHandshakeHandler for the server
    single<BuiltInServer> {
        val handlers = getAll<WebsocketClientFactory>().map { WebSocketHandshakeHandler(it) }
        // The server starts here, the first time this single is resolved.
        BuiltInServerImpl.start(handlers)
    }

    // A lambda rather than a value, so registering it does not start the server; each call
    // resolves the server and reads its current address and port.
    single<() -> ServerAddress> {
        {
            val server = get<BuiltInServer>()
            ServerAddress(server.address.hostAddress, server.port)
        }
    }
}
