package com.jetbrains.toolbox.jbclient

import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.comms.common.updates.IdeUpdatesMetaInfo
import com.intellij.station.comms.common.recents.RecentProjectsMetaInfo
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.jbclient.enterprise.EnterpriseCodeWithMeSessionProvider
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.logs.ToolLogCollectorImpl
import com.jetbrains.toolbox.tools.logs.ToolSpecificLogCollector
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManagerImpl
import com.jetbrains.toolbox.tools.provider.AvailableToolSource
import okio.Path
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.time.TimeSource

/**
 * The thin client (JetBrains Client) side of remote development: its builds as an available tool, its
 * launches and connection handles, and the station service over which IDEs ask about their updates.
 * Also the loggers that the remote-development services take by qualifier.
 */
val jbClientModule = module {
    single { AvailableJBClientSource() } bind AvailableToolSource::class
    single<JBClientManager> { JBClientManagerImpl(get(), get(), get(), get()) }
    single<JBClientConnectionHandleManager> {
        JBClientConnectionHandleManagerImpl(get(), TimeSource.Monotonic, get(), get<Path>(named("log-dir")), get(), get())
    }
    single(named(IdeUpdatesMetaInfo.endpoint)) { IdeUpdatesHandler(get(), get()) } bind StationServiceRequestHandler::class
    // The client feeds are read by the downloader kept for them.
    single { ClientBuildInfoProviderImpl(get(), get(named("jbclient")), get(), get()) }
    single<ClientBuildInfoProvider> { ClientBuildInfoProviderWithSourceUpdate(get<ClientBuildInfoProviderImpl>(), get()) }
    single<ClientInstallPathProvider> { ClientInstallPathProviderImpl(get<WellKnownPaths>().toolboxDataLocation / "clients") }
    single(createdAtStart = true) { AvailableJBClientSourceSynchronizer(get<ClientBuildInfoProviderImpl>(), get(), get(), get(), get()) }
    single { JBClientDataUninstallHandler(get()) } bind ToolUninstallHandler::class
    single { EnterpriseCodeWithMeSessionProvider(get(), get(), get(), get(), get()) }
    single { RecentProjectActionsRunner(get(), get(), get(), get(), get()) }
    single(named(RecentProjectsMetaInfo.endpoint)) {
        RecentProjectsHandler(get(), get(), get(), get(), get(), get(), get(), get())
    } bind StationServiceRequestHandler::class
    // The local logs that a remote-development log archive takes: those of the clients (thin client, Fleet) that are registered.
    single<ToolLogCollector>(named("remoteLogCollector")) {
        ToolLogCollectorImpl(
            listOfNotNull(
                getOrNull<ToolSpecificLogCollector>(named("fleetLogCollector")),
                getOrNull<ToolSpecificLogCollector>(named("jbclientLogCollector"))
            )
        )
    }
    single<Logger>(named("remote")) { LoggerFactory.getLogger("remote") }
    single<Logger>(named("pluginHandling")) { LoggerFactory.getLogger("pluginHandling") }
}
