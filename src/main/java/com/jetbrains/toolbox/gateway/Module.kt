package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.gateway.impl.CustomLaunchServiceImpl
import com.jetbrains.toolbox.gateway.impl.DialogServiceImpl
import com.jetbrains.toolbox.gateway.impl.ToolCounterpartManagerImpl
import com.jetbrains.toolbox.gateway.pluginManagement.MarketplacePluginFetcher
import com.jetbrains.toolbox.gateway.pluginManagement.MarketplaceProgressUtil
import com.jetbrains.toolbox.gateway.pluginManagement.PluginManagerImpl
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler

import org.koin.core.module.dsl.singleOf
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val coreGatewayModule = module {
  single {
    // bind also registers this singleton under ProtocolHandler, so lookups by that type return the
    // same instance.
    GatewayEnableProtocolHandler(get())
  } bind ProtocolHandler::class

}

val gatewayModule = module {

  // Combines the Fleet and IDEA tool managers into one ToolCounterpartManager.
  single<ToolCounterpartManager> {
    // The named qualifiers select the Fleet and IDEA definitions; an unqualified get here would
    // resolve this same definition instead.
    val fleetToolCounterpartManager = get<ToolCounterpartManager>(named("fleetToolManager"))
    val ideaToolCounterpartManager = get<ToolCounterpartManager>(named("ideaToolManager"))
    ToolCounterpartManagerImpl(fleetToolCounterpartManager, ideaToolCounterpartManager)
  }

  single<PluginManager> {
    val marketplaceFileSystem = MarketplaceProgressUtil()
    // PluginManagerImpl receives this locally built fetcher, which is a separate instance from the
    // singleton registered below.
    val marketplacePluginFetcher = MarketplacePluginFetcher(get(), get(), get(), get())
    // The classloader is resolved by qualifier, so a definition named "plugin-api-classloader"
    // must be loaded.
    PluginManagerImpl(get(), get(), get(), get(), get(), get(), get(named("plugin-api-classloader")), marketplacePluginFetcher, marketplaceFileSystem, get(), get(), get(), get(), get(), get())
  }

  singleOf(::MarketplacePluginFetcher)

  single<DevEnvironmentManager> { DevEnvironmentManagerImpl(get(), get()) }

  single<PluginDataDirectoryProvider> { PluginDataDirectoryProviderImpl(get(), get(named("pluginDataDirectory"))) }

  single<PluginsSettingsProvider> { PluginsSettingsProviderImpl(get(), get()) }

  single<PluginSecretStoreProvider> { PluginSecretStoreProviderImpl(get()) }

  single<DialogService> { DialogServiceImpl(get(), get()) }

  single<CustomLaunchService> { CustomLaunchServiceImpl() }
}

val dummyGatewayModule = module {
}
