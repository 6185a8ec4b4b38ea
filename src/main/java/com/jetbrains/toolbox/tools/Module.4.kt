/*
 * Wires the tool-management services into a Koin dependency graph as singletons, each built lazily
 * on first resolution except the image manager, which is created at start. Several definitions
 * also register under shared interfaces: ToolRefreshHandler, ToolConfigurator,
 * ToolUninstallHandler and ToolProcessStateWorker each get more than one implementation, so
 * consumers that ask for all of them receive a list. Named qualifiers tell apart definitions of
 * the same type: JSON instances, HTTP clients, log collectors and the recovery directory. Platform
 * checks decide which Linux scanner exists and which VSCodePaths implementation is built.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.additionalstep.PostInstallConfigurator
import com.jetbrains.toolbox.tools.additionalstep.PostUpdateConfigurator
import com.jetbrains.toolbox.tools.additionalstep.PreUninstallHandler
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.process.workers.DiscoveringStateWorker
import com.jetbrains.toolbox.tools.process.workers.DiscoveringViaStatusStateWorker
import com.jetbrains.toolbox.tools.process.workers.ExitingStateWorker
import com.jetbrains.toolbox.tools.process.workers.LaunchingStateWorker
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProvider
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.tools.provider.ChannelFileHelper
import com.jetbrains.toolbox.tools.provider.LinuxDesktopFileScanner
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import com.jetbrains.toolbox.tools.provider.LocalToolProvider
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import com.jetbrains.toolbox.tools.provider.PreinstalledChannelFileHelper
import com.jetbrains.toolbox.tools.recovery.InstallationProgressTracker
import com.jetbrains.toolbox.tools.recovery.RecoveryManager
import com.jetbrains.toolbox.tools.recovery.RecoveryManagerImpl
import com.jetbrains.toolbox.tools.runningStatusChecker.LinuxToolRunningStatusChecker
import com.jetbrains.toolbox.tools.runningStatusChecker.MacOsToolRunningStatusChecker
import com.jetbrains.toolbox.tools.runningStatusChecker.WindowsToolRunningStatusChecker
import kotlinx.coroutines.Deferred
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import okio.Path
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

// Koin module for tools: registers the tool-related singletons (launchers, scanners,
// providers, managers, state workers and recovery components) and binds some of them
// to their interfaces.
val lazyToolsModule = module {
  // Pulls the extension serializer definitions into this module so they load together with it.
  includes(clientToolExtensionSerializersModule)
  single<ProcessLauncher> { ProcessLauncher(get()) }
  single<ToolLauncher> { ToolLauncher(get()) }
  // The uninstaller resolves the Path qualified as the tools directory, not the recovery Path
  // registered further down, which has its own qualifier.
  single<ToolUninstaller> {
    ToolUninstaller(
      toolsDir = get<Path>(named(KoinQualifiers.TOOLS_DIRECTORY)),
      persistentStateService = get(),
      fileWatchService = get(),
      toolActionDirectoryHelper = get()
    )
  }
  // All three platform checkers are registered on every OS, but Koin builds a singleton only when
  // it is first requested, so registering the others costs nothing.
  single<ToolRunningStatusChecker> { ToolRunningStatusChecker(get()) }
  single<LinuxToolRunningStatusChecker> { LinuxToolRunningStatusChecker(get(), get()) }
  single<MacOsToolRunningStatusChecker> { MacOsToolRunningStatusChecker(get()) }
  single<WindowsToolRunningStatusChecker> { WindowsToolRunningStatusChecker(get()) }

  // The OS check runs once, while the module is being defined. On other platforms no
  // LinuxDesktopFileScanner definition exists, so resolving it there fails.
  if (OS.isLinux()) {
    // The trailing bind also registers the scanner, without a qualifier, as a
    // LocalToolPathProvider.
    single<LinuxDesktopFileScanner> {
      LinuxDesktopFileScanner(
        storage = get(),
        ideFileLocator = get(),
        json = get<Json>(named(KoinQualifiers.Internals.INTERNAL_JSON)),
        linuxDesktopFileHelper = get()
      )
    } bind LocalToolPathProvider::class
  }

  // The provider is looked up three times with the same type-name qualifier. Because it is a
  // single, all three lookups return one instance, which supplies both previous-install keys and
  // serves as the path provider.
  single<LocalToolPathManager> {
    LocalToolPathManager(
      prevInstallDirEnvKey = get<LocalToolPathProvider>(named<LocalToolPathProvider>()).getLastKnownInstallPathEnvKey(),
      prevInstallDirStorageKey = get<LocalToolPathProvider>(named<LocalToolPathProvider>()).getLastKnownInstallPathStorageKey(),
      toolPathProvider = get(named<LocalToolPathProvider>()),
      defaultDirectoryBusyCheckerFactory = get(),
      osDeteriorationChecker = get(named<OSDeteriorationChecker>()),
      persistentStateService = get(),
      environmentService = get()
    )
  }
  // The scanner depends on the path manager above and on the running-status checker, so resolving
  // it pulls in both.
  single<LocalToolScanner> {
    LocalToolScanner(
      localToolPathManager = get(),
      toolPathProvider = get(named<LocalToolPathProvider>()),
      workInProgressToolStateManager = get(),
      toolRunningStatusChecker = get(),
      getSubToolsStateHandler = get(named<GetSubToolsStateHandler>())
    )
  }
  // Receives the remote configuration as a Deferred registered under a type-name qualifier, so
  // building the provider does not wait for that configuration to be available.
  single<LocalToolProvider> {
    LocalToolProvider(
      localToolScanner = get(),
      localSubToolService = get(),
      localToolsSubscriptions = get(),
      localToolPathManager = get(),
      persistentToolFolderService = get(),
      persistentStateService = get(),
      remoteConfigurationDeferredFlow = get(named<Deferred<RemoteConfiguration>>())
    )
  }
  single<LicenseAgreementManager> {
    LicenseAgreementManager(
      tbmApi = get(),
      userProvider = get(),
      filesHelper = get()
    )
  }
  single<ChannelFileHelper> { ChannelFileHelper(get()) }
  single<PreinstalledChannelFileHelper> { PreinstalledChannelFileHelper(get()) }
  // Bound as a ProtocolHandler, so code that resolves protocol handlers by that interface gets
  // this instance.
  single<ToolManagerProtocolHandler> {
    ToolManagerProtocolHandler(
      context = get(),
      diagnosticAPI = get(),
      windowManager = get(),
      json = get<Json>(named(KoinQualifiers.Internals.INTERNAL_JSON)),
      persistentStateService = get(),
      tbmApi = get(),
      subscriptionService = get(),
      localToolScanner = get(),
      channelFileHelper = get(),
      preinstalledChannelFileHelper = get(),
      licenseAgreementManager = get()
    )
  } bind ProtocolHandler::class
  // createdAtStart makes Koin build the image manager eagerly when the module's eager instances
  // are created, instead of on first use. It uses the client qualified as cached, while the icon
  // refresher below uses the uncached one.
  single<ImageManager>(createdAtStart = true) { ImageManager(get<Client>(named("cached")), get()) }
  single<AvailableToolProvider> {
    AvailableToolProvider(
      toolsCache = get(),
      tbmApi = get(),
      versionChecker = get(),
      applicationDirectoriesValidator = get(),
      configuration = get(named(KoinQualifiers.SUBSCRIPTION_CONFIGURATION_SERVICE)),
      ideFileLocator = get(),
      osDeteriorationChecker = get(named<OSDeteriorationChecker>())
    )
  }
  single<AvailableSubscriptionsProvider> {
    AvailableSubscriptionsProvider(
      tbmApi = get(),
      subscriptionService = get(),
      json = get(named(KoinQualifiers.Internals.INTERNAL_JSON)),
      remoteConfigurationDeferredFlow = get(named<Deferred<RemoteConfiguration>>())
    )
  }
  // Registered as a KSerializer under the extension qualifier and also bound as a
  // DeserializationStrategy, which KSerializer extends. The serializer is read from the resolved
  // RemoteConfiguration's configuration service when this single is first requested.
  single<KSerializer<*>>(named(DefaultDeserializer.Extension)) { get<RemoteConfiguration>().configurationService.toolExtensionSerializer }.bind(DeserializationStrategy::class)
  // Bound as a ToolRefreshHandler. The cleaner runs in the coroutine scope qualified as the
  // default context.
  single<BackupDirectoryCleaner> {
    BackupDirectoryCleaner(
      persistentToolFolderService = get(),
      fileWatchService = get(),
      toolActionDirectoryHelper = get(),
      coroutineScope = get(named(KoinQualifiers.DEFAULT_CONTEXT))
    )
  }.bind(ToolRefreshHandler::class)
  // With the cleaner above, this is the second ToolRefreshHandler, so resolving all refresh
  // handlers yields both.
  single<ToolIconRefresher> { ToolIconRefresher(get<Client>(named("uncached"))) }.bind(ToolRefreshHandler::class)
  // Both log collectors share the ToolLogCollector type and differ only by name, so a consumer
  // must ask for "localLogCollector" or "remoteLogCollector" explicitly.
  single<ToolLogCollector>(named("localLogCollector")) {
    LocalToolLogCollector(
      homeFolderService = get(),
      diagnosticAPI = get(),
      json = get(named(KoinQualifiers.Internals.INTERNAL_JSON)),
      persistentStateService = get(),
      osDeteriorationChecker = get(named<OSDeteriorationChecker>()),
    )
  }
  // Unlike the local collector, this one also takes the tbm API and takes no deterioration
  // checker.
  single<ToolLogCollector>(named("remoteLogCollector")) {
    RemoteToolLogCollector(
      homeFolderService = get(),
      diagnosticAPI = get(),
      json = get(named(KoinQualifiers.Internals.INTERNAL_JSON)),
      tbmApi = get(),
      persistentStateService = get(),
    )
  }
  // Bound as a ToolConfigurator together with the post-update configurator below, so resolving all
  // ToolConfigurators returns both.
  single<PostInstallConfigurator> {
    PostInstallConfigurator(
      highlightingService = get(),
      diagnosticAPI = get(),
      toolActionDirectoryHelper = get(),
      json = get(named(KoinQualifiers.Internals.INTERNAL_JSON)),
      processLauncher = get(),
      windowManager = get(),
      tbmApi = get(),
      persistentStateService = get(),
    )
  }.bind(ToolConfigurator::class)

  single<PostUpdateConfigurator> {
    PostUpdateConfigurator()
  }.bind(ToolConfigurator::class)

  // Depends on the uninstaller singleton above, and is exposed to consumers through
  // ToolUninstallHandler.
  single<PreUninstallHandler> {
    PreUninstallHandler(
      toolPathManager = get(),
      windowManager = get(),
      toolUninstaller = get(),
    )
  }.bind(ToolUninstallHandler::class)

  // The state manager can be resolved as either ToolStateManager or LocalToolStateManager, and
  // both lookups return the same single instance.
  single<LocalToolStateManager> {
    LocalToolStateManager(
      localToolScanner = get(),
      backgroundJobTracker = get(),
      backgroundJobTrackerMini = get(),
      localSubToolService = get(),
      toolRunningStatusChecker = get(),
    )
  }.binds(arrayOf(ToolStateManager::class, LocalToolStateManager::class))

  // Unlike the Linux scanner, this OS check runs when the singleton is first built. Windows and
  // Linux get dedicated classes, and any other OS falls through to the macOS implementation. The
  // Linux and macOS variants ask for the persistent state service by its qualifier.
  single<VSCodePaths> {
    if (OS.isWindows()) {
      VSCodePathsWindows(windowsCommonPaths = get())
    } else if (OS.isLinux()) {
      VSCodePathsLinux(
        persistentStateService = get(named(KoinQualifiers.PERSISTENT_STATE_SERVICE)),
        linuxCommonPaths = get(),
        environmentService = get()
      )
    } else {
      VSCodePathsMacOS(
        persistentStateService = get(named(KoinQualifiers.PERSISTENT_STATE_SERVICE)),
        macOSCommonPaths = get()
      )
    }
  }

  single<LocalToolSettingsManager> {
    LocalToolSettingsManager(
      environmentService = get(),
      persistentToolFolderService = get(),
      persistentStateService = get()
    )
  } bind ToolSettingsManager::class

  // Bound as a ToolLaunchManager; the process manager below receives it through that interface.
  single<LocalToolLaunchManager> {
    LocalToolLaunchManager(
      persistentToolFolderService = get(),
      processLauncher = get(),
      persistentStateService = get(),
      analyticsEventListener = get(),
      workInProgressToolStateManager = get(),
      toolPathManager = get(),
      toolActionDirectoryHelper = get(),
      backgroundJobTracker = get(),
      backgroundJobTrackerMini = get(),
      toolRunningStatusChecker = get(),
      eventListener = get()
    )
  } bind ToolLaunchManager::class

  // Each of the four state workers is bound to ToolProcessStateWorker so the process manager can
  // collect them with one getAll call. Adding a worker only needs another definition bound the
  // same way.
  single<LaunchingStateWorker> {
    LaunchingStateWorker(persistentStateService = get())
  } bind ToolProcessStateWorker::class

  single<DiscoveringStateWorker> {
    DiscoveringStateWorker(persistentStateService = get())
  } bind ToolProcessStateWorker::class

  single<DiscoveringViaStatusStateWorker> {
    DiscoveringViaStatusStateWorker(persistentStateService = get())
  } bind ToolProcessStateWorker::class

  single<ExitingStateWorker> {
    ExitingStateWorker(persistentStateService = get())
  } bind ToolProcessStateWorker::class

  // The OS string comes from the bundled runtime's architecture and is computed once, when this
  // single is created.
  single<LaunchRestrictionManager> {
    LaunchRestrictionManager(
      persistentStateService = get(),
      persistentWarningStateService = get(),
      os = OS.bundledJbrArchitecture.os.toString(),
      windowManager = get()
    )
  }

  // getAll creates every definition bound to ToolProcessStateWorker when this manager is built,
  // then groupBy maps each channelKey to the list of workers that report it. Workers sharing a key
  // end up in the same list, in the order getAll returns them.
  single<ToolProcessManager> {
    ToolProcessManager(
      processStateWorkersMap = getKoin().getAll<ToolProcessStateWorker>().groupBy { it.channelKey },
      persistentStateService = get(),
      toolLaunchManager = get()
    )
  }

  // Only the recovery directory is qualified; the tracker factory and the recovery manager resolve it by this qualifier.
  named("recovery").let { qualifier ->
    single<Path>(qualifier) {
      // The temporary directory is created when this Path is first resolved, by whichever of the
      // tracker factory or recovery manager is built first. Both then share that one directory.
      Directories.createTempDirectory(
        persistentStateService = get(),
        environmentService = get()
      )
    }

    single<InstallationProgressTracker.Factory> {
      InstallationProgressTracker.Factory(tempDirPath = get<Path>(qualifier))
    }

    // The recovery manager is also bound as a ChannelStateWorker, so it takes part wherever
    // channel state workers are collected.
    single<RecoveryManagerImpl> {
      RecoveryManagerImpl(
        installationProgressTrackerFactory = get(),
        tempDirPath = get<Path>(qualifier),
        fileSystem = get()
      )
    } binds arrayOf(ChannelStateWorker::class, RecoveryManager::class)
  }

  // Combines the three build queries (latest, specific build and zip) into one query object.
  single<IntellijToolBuildQuery> {
    IntellijToolBuildQuery(
      intellijBuildLatestQuery = get(),
      intellijBuildQuery = get(),
      intellijBuildZipQuery = get()
    )
  }
}
