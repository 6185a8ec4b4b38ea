package com.jetbrains.toolbox.jbclient

import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.comms.common.recents.RecentProjectsMetaInfo
import com.intellij.station.comms.common.updates.IdeUpdatesMetaInfo
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManagerImpl
import com.jetbrains.toolbox.jbclient.enterprise.EnterpriseCodeWithMeSessionProvider
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.logs.ToolSpecificLogCollector
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.provider.AvailableToolSource
import okio.Path
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module
import kotlin.time.TimeSource

/**
 * The thin client (JetBrains Client) side of remote development: its builds, its install as the IntelliJ
 * tool counterpart, its launches and connections, join links, and the station services the IDEs use.
 */
val jbClientModule = module {
    single { AvailableJBClientSource() } bind AvailableToolSource::class
    single<ClientBuildInfoProvider> { ClientBuildInfoProviderWithSourceUpdate(ClientBuildInfoProviderImpl(get(), get(), get(), get()), get()) }
    single(createdAtStart = true) { AvailableJBClientSourceSynchronizer(get(), get(), get(), get(), get()) }
    single<ToolCounterpartManager>(named("ideaToolManager")) { IntelliJToolCounterpartManager(get(), get()) }
    single { JBClientDataUninstallHandler(get()) } bind ToolUninstallHandler::class
    single { JBClientLogCollector(get(), get(), get(), get()) } bind ToolSpecificLogCollector::class
    single<JBClientManager> { JBClientManagerImpl(get(), get(), get(), get()) }
    single<JBClientConnectionHandleManager> {
        JBClientConnectionHandleManagerImpl(get(), TimeSource.Monotonic, get(), get<Path>(named("log-dir")), get(), get())
    }
    single { EnterpriseCodeWithMeSessionProvider(get(), get(), get(), get(), get()) }
    single { JBClientProtocolHandler(get(), get(), get(), get(), get(), get(), get(), get<I18nManager>().state, get()) } binds
        arrayOf(CodeWithMeJoinService::class, ProtocolHandler::class)
    single { RecentProjectActionsRunner(get(), get(), get(), get(), get()) }
    single(named(RecentProjectsMetaInfo.endpoint)) {
        RecentProjectsHandler(get(), get(), get(), get(), get(), get(), get(), get())
    } bind StationServiceRequestHandler::class
    single(named(IdeUpdatesMetaInfo.endpoint)) { IdeUpdatesHandler(get(), get()) } bind StationServiceRequestHandler::class
}
