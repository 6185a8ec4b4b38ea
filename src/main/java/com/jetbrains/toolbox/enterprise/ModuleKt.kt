package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.getEnterprise
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigDownloader
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigRefresher
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigStorage
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseInstallPluginProtocolHandler
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginDownloadUrlResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstallationManager
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar

import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

private val enterpriseSerializersModule = module {
  // factory builds a new registrar on every lookup; the bind lets it be found as
  // ExtensionRegistrar.
  factory { EnterpriseExtensionRegistrar() } bind ExtensionRegistrar::class
}

/**
 * Singles here are built lazily, on first lookup.
 */
private val lazyEnterpriseModule = module {

  single { getEnterprise(get()) }


  single { EnterpriseMachineConfigDownloader(get())}
  single { EnterpriseMachineConfigRefresher(get(), get(), get()) }

  // Both paths have the same type, so the qualifiers alone keep admin and user apart.
  single { EnterpriseMachineConfigStorage(adminPath = get(TbeConfigType.ADMIN),
                                          userPath = get(TbeConfigType.USER),
                                          fileSystem = get())
  }
  // The cast registers this definition under EnterpriseConfigManager only, so lookups by the Impl
  // type will not find it.
  single { EnterpriseConfigManagerImpl(get(), get()) as EnterpriseConfigManager }
  single { EnterpriseInvitationManagerImpl(get(), get(), get(), get(), get(), get(), get(), get()) }
  single { EnterpriseInstallPluginProtocolHandler(
    get(), get(), get(), get(), get(), get(), get(), get()) }

  single { EnterpriseReauthenticationProtocolHandler(get(), get(), get()) }

  single { EnterpriseLauncherParametersProvider(get(), get()) } bind LauncherParametersProvider::class
  single { EnterpriseIntelliJToolRestarter(get(), get(), get()) }
  single { EnterprisePluginDownloadUrlResolver(get()) }
  single { EnterprisePluginInstallationManager(get(), get(), get(), get(), get(), get(), get(), get(), get()) }
  single { EnterpriseInventoryProvider(get(), get(), get(), get(), get(), get()) } bind InventoryProvider::class
}

/**
 * createdAtStart makes Koin build this single when it starts, not on first lookup, so the lifetime
 * handler runs without anything requesting it.
 */
private val eagerEnterpriseModule = module(createdAtStart = true) {
  single {
    EnterpriseProcessLifetimeHandler(
      get(), get(), get(named("usage")), get(), get(), get()
    )
  } bind Startable::class
}

val enterpriseModule = module {
  includes(enterpriseSerializersModule, lazyEnterpriseModule, eagerEnterpriseModule)
}
