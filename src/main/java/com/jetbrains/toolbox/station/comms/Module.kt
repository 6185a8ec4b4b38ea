/*
 * Declares Koin modules for station communications. The first module wires the host application,
 * discovery service, path-named request handlers and client provider. The second includes the
 * first and adds the Netty services server. CoroutineScope and BuildNumber are not defined here
 * and must come from other modules.
 */
package com.jetbrains.toolbox.station.comms

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.comms.common.netty.server.NettyServicesServerBase
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.station.comms.discovery.DiscoveryHandler
import com.jetbrains.toolbox.station.comms.services.ClientProviderStub
import com.jetbrains.toolbox.station.comms.services.DefaultDiscoveryService
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.DiscoveryServiceStub
import com.jetbrains.toolbox.station.comms.services.LogFilesServiceHandler
import com.jetbrains.toolbox.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.station.comms.services.ToolboxStationServicesClientProvider

import kotlinx.coroutines.CoroutineScope

import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Koin singles without createdAtStart are built only on first request, so nothing here is built
 * until something asks for it.
 */
val stationCommunicationsLazyModule = module {
    // infrastructure
    single { ToolboxServicesHostApplication() } bind ServicesServerHostApplication::class
    single { DefaultDiscoveryService(get<ServicesServerHostApplication>(), get<BuildNumber>()) } bind DiscoveryService::class

    // handlers
    single(named("/discovery")) { DiscoveryHandler(get<DefaultDiscoveryService>()) } bind StationServiceRequestHandler::class
    single(named("/remoteDev/getLogs")) { LogFilesServiceHandler(get<DiscoveryService>()) } bind StationServiceRequestHandler::class

    // client provider
    single { ToolboxStationServicesClientProvider(get<CoroutineScope>(), get<DiscoveryService>()) } bind StationServicesClientProvider::class
}

val stationCommunicationsModule = module {
    includes(stationCommunicationsLazyModule)

    // createdAtStart makes Koin build the server when the application starts, which in turn
    // resolves the host application and CoroutineScope.
    single(createdAtStart = true) {
        NettyServicesServerBase(this.get<CoroutineScope>(), this.get<ServicesServerHostApplication>())
    }
}

private val dummyStationCommunicationsModule = module {
    single<DiscoveryService> { DiscoveryServiceStub() }
    single<StationServicesClientProvider> { ClientProviderStub() }
}
