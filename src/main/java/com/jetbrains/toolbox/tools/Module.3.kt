/*
 * Declares a lazily loaded Koin module that wires the tools feature. Factory definitions build a
 * fresh instance on each lookup, while single definitions share one instance per Koin container.
 * Constructor arguments are resolved by type from whatever modules are loaded. The recovery
 * directory is registered under a qualifier so that both recovery services receive the same path.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.tools.process.workers.DiscoveringStateWorker
import com.jetbrains.toolbox.tools.process.workers.DiscoveringViaStatusStateWorker
import com.jetbrains.toolbox.tools.process.workers.ExitingStateWorker
import com.jetbrains.toolbox.tools.process.workers.LaunchingStateWorker
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.tools.recovery.InstallationProgressTracker
import com.jetbrains.toolbox.tools.recovery.InstallationProgressTrackerFactory
import com.jetbrains.toolbox.tools.recovery.RecoveryManager
import com.jetbrains.toolbox.tools.recovery.RecoveryManagerImpl

import org.koin.core.module.dsl.factoryOf
import org.koin.core.module.dsl.singleOf
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.lazyModule

val lazyToolsModule = lazyModule {
  // A new manager is built on every lookup, with both arguments resolved by type.
  factory { ToolsViewModelManager(get(), get()) }
  factoryOf(::ToolsListStatusManager)
  factoryOf(::L2ToolsListViewModel)
  factoryOf(::NewToolsPluginsManager)
  singleOf(::SshConfigManager)
  single { ToolsConfirmationViewInteractions(get()) }.bind<ToolsConfirmationViewInteractions>()
  factoryOf(::ToolConfirmationViewModel)
  // Receives the provider's state rather than the provider itself, resolved when this singleton is
  // first created.
  single {
    LocalToolSettingsManager(
      get<AvailableToolProvider>().state,
      get(), get(), get(), get(), get(), get(), get(), get(), get(), get()
    )
  }
  single { LocalToolLaunchManager(get(), get(), get()) }
  single { LaunchingStateWorker(get(), get()) }
  single { DiscoveringStateWorker(get(), get(), get()) }
  factoryOf(::CopyBackendTokenController)
  factoryOf(::ConfigurationManager)

  factoryOf(::ProcessExtractor)

  single { DiscoveringViaStatusStateWorker(get()) }
  single { ExitingStateWorker(get(), get(), get(), get(), get()) }
  factoryOf(::PidBasedProcessLoginBarrier)

  single<LaunchRestrictionManager> { LaunchRestrictionManagerImpl() }
  // getAll collects every definition registered for the ToolProcessStateWorker type and wraps them
  // in one ToolProcessStateWorkers.
  single<ToolProcessManager> {
    ToolProcessManagerImpl(
      get(), get(), get(), get(), get(), get(),
      ToolProcessStateWorkers(getAll<ToolProcessStateWorker>()),
      get()
    )
  }

  singleOf(::ToolActionAnalyticsSender)

  featureFlagsModule()

  // Qualifier of the directory that holds the installation recovery data
  val recoveryPath = named("recoveryPath")

  // Resolves to a recovery subfolder of the Toolbox cache location, computed once and reused.
  single(recoveryPath) { get<WellKnownPaths>().toolboxCacheLocation.resolve("recovery") }

  single<InstallationProgressTracker.Factory> { InstallationProgressTrackerFactory(get(recoveryPath), get(), get()) }

  single { RecoveryManagerImpl(get(recoveryPath), get(), get(), get()) }.bind<RecoveryManager>()

  // Bound to both IntellijToolBuildQuery and ToolBuildQuery, so a lookup by either type returns
  // the same singleton.
  single<IntellijToolBuildQuery> { LocalIntellijToolBuildQuery(get<AvailableToolProvider>().state, get()) }.bind<ToolBuildQuery>()
}
