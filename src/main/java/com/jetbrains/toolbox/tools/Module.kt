/*
 * Koin wiring for the tool subsystem, exposed as toolsModule, which includes a lazy module and an
 * empty eager one. The lazy module registers the extension registrar, the platform-specific
 * launchers, uninstallers and running-status checkers, the local tool services and the process
 * state workers. Most platform choices happen when a definition is first resolved, by reading
 * OS.Type from the container. The desktop-file scanner's extra binding is the exception: it is
 * decided once, when the module is built, from OS.isLinux. Several singletons share
 * AvailableToolProvider's state, and the "recoveryPath" qualifier ties the progress tracker to the
 * recovery manager.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.common.SimpleRateLimiter
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.process.workers.DiscoveringStateWorker
import com.jetbrains.toolbox.tools.process.workers.DiscoveringViaStatusStateWorker
import com.jetbrains.toolbox.tools.process.workers.ExitingStateWorker
import com.jetbrains.toolbox.tools.process.workers.LaunchingStateWorker
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProvider
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProviderImpl
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.tools.provider.AvailableToolProviderImpl
import com.jetbrains.toolbox.tools.provider.ChannelFileHelper
import com.jetbrains.toolbox.tools.provider.ChannelFileHelperImpl
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.LocalToolPathManagerImpl
import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import com.jetbrains.toolbox.tools.provider.LocalToolProvider
import com.jetbrains.toolbox.tools.provider.LocalToolProviderImpl
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import com.jetbrains.toolbox.tools.provider.LocalToolScannerImpl
import com.jetbrains.toolbox.tools.provider.PreinstalledChannelFileHelper
import com.jetbrains.toolbox.tools.provider.PreinstalledChannelFileHelperImpl
import com.jetbrains.toolbox.tools.recovery.InstallationProgressTracker
import com.jetbrains.toolbox.tools.recovery.InstallationProgressTrackerFactory
import com.jetbrains.toolbox.tools.recovery.RecoveryManager
import com.jetbrains.toolbox.tools.recovery.RecoveryManagerImpl
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.logs.ToolLogCollectorImpl
import com.jetbrains.toolbox.tools.logs.ToolSpecificLogCollector
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.additionalstep.PostInstallConfigurator
import com.jetbrains.toolbox.tools.additionalstep.PostUpdateConfigurator
import com.jetbrains.toolbox.tools.additionalstep.PreUninstallHandler
import okio.Path.Companion.toPath
import org.koin.dsl.binds
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.launcher.LinuxProcessLauncher
import com.jetbrains.toolbox.tools.launcher.LocalToolLauncher
import com.jetbrains.toolbox.tools.launcher.MacOSProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.launcher.WindowsProcessLauncher
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.provider.LinuxDesktopFileScanner
import com.jetbrains.toolbox.tools.runningStatusChecker.LinuxToolRunningStatusChecker
import com.jetbrains.toolbox.tools.runningStatusChecker.MacOsToolRunningStatusChecker
import com.jetbrains.toolbox.tools.runningStatusChecker.WindowsToolRunningStatusChecker
import com.jetbrains.toolbox.tools.uninstaller.LinuxToolUninstaller
import com.jetbrains.toolbox.tools.uninstaller.MacOsToolUninstaller
import com.jetbrains.toolbox.tools.uninstaller.WindowsToolUninstaller
import okio.Path
import org.koin.core.error.NoDefinitionFoundException as NoBeanDefFoundException
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * A factory, not a single, so each resolution builds a new registrar; the bind makes it resolvable
 * as ExtensionRegistrar.
 */
private val clientToolExtensionSerializersModule = module {
    factory {
        ClientToolExtensionRegistrar()
    } bind ExtensionRegistrar::class
}

private val lazyToolsModule = module {
    // The registrar module is pulled in here, so loading toolsModule is enough to register it.
    includes(clientToolExtensionSerializersModule)
    lazyToolsModuleDefinitions()
    toolServicesDefinitions()
    toolProcessDefinitions()
}

private fun Module.lazyToolsModuleDefinitions() {
    // Each definition is created on first resolution and then reused. The factory functions are
    // Scope extensions, so their get() calls resolve from the same container.
    single { processLauncherFactory(it) }

    single { toolLauncherFactory(it) }

    single { toolUninstallerFactory(it) }

    single { toolRunningStatusCheckerFactory(it) }

    // The three platform checkers are registered on every OS, but each throws when resolved on the
    // wrong OS. The generic checker above only asks for the matching one.
    single { linuxToolRunningStatusCheckerFactory(it) }

    single { macOsToolRunningStatusCheckerFactory(it) }

    single { windowsToolRunningStatusCheckerFactory(it) }

    // The desktop-file scanner looks for tools only on Linux, where it is also a LocalToolPathProvider.
    if (OS.isLinux) {
        // The extra binding puts the scanner into getAll<LocalToolPathProvider>(), which
        // LocalToolPathManagerImpl consumes. Elsewhere it stays resolvable only by its own type.
        single { linuxDesktopFileScannerFactory(it) } bind LocalToolPathProvider::class
    } else {
        single { linuxDesktopFileScannerFactory(it) }
    }
}

private val eagerToolsModule = module {
}

/**
 * The module the rest of the program loads; it carries no definitions of its own.
 */
val toolsModule = module {
    includes(lazyToolsModule, eagerToolsModule)
}

private fun Scope.linuxDesktopFileScannerFactory(parametersHolder: ParametersHolder): LinuxDesktopFileScanner =
    LinuxDesktopFileScanner(get())

/**
 * The when is exhaustive over OS.Type, so any new platform value fails to compile here until a
 * launcher is chosen. The macOS launcher takes one more dependency than the others.
 */
private fun Scope.processLauncherFactory(parametersHolder: ParametersHolder): ProcessLauncher = when (get<OS.Type>()) {
    OS.Type.Linux -> LinuxProcessLauncher(get(), get())
    OS.Type.Mac -> MacOSProcessLauncher(get(), get(), get())
    OS.Type.Windows -> WindowsProcessLauncher(get(), get())
}

/**
 * ProcessLauncher resolves to the platform singleton above, so on Linux, for example,
 * LocalToolLauncher wraps a LinuxProcessLauncher.
 */
private fun Scope.toolLauncherFactory(parametersHolder: ParametersHolder): ToolLauncher {
    val processLauncher = get<ProcessLauncher>()
    val toolManager = get<ToolManager>()

    return LocalToolLauncher(processLauncher, toolManager, get())
}

private fun Scope.toolUninstallerFactory(parametersHolder: ParametersHolder): ToolUninstaller = when (get<OS.Type>()) {
    OS.Type.Linux -> LinuxToolUninstaller(get(), get(), get())
    // The macOS uninstaller also gets the Path registered under "internalToolsDirectory". The
    // explicit type argument tells the qualified get what to look up.
    OS.Type.Mac -> MacOsToolUninstaller(get(), get<Path>(named("internalToolsDirectory")), get(), get())
    OS.Type.Windows -> WindowsToolUninstaller(get(), get(), get())
}

/**
 * This delegates to the platform singletons, so the generic and the platform-typed checker are one
 * and the same instance.
 */
private fun Scope.toolRunningStatusCheckerFactory(parametersHolder: ParametersHolder): ToolRunningStatusChecker = when (get<OS.Type>()) {
    OS.Type.Linux -> get<LinuxToolRunningStatusChecker>()
    OS.Type.Mac -> get<MacOsToolRunningStatusChecker>()
    OS.Type.Windows -> get<WindowsToolRunningStatusChecker>()
}

// The platform-specific checkers refuse to resolve on any other OS.
private fun Scope.linuxToolRunningStatusCheckerFactory(parametersHolder: ParametersHolder): LinuxToolRunningStatusChecker {
    // The Koin exception, imported under an alias, makes a wrong-OS request fail like a missing
    // definition rather than building a checker.
    if (get<OS.Type>().isLinux().not()) throw NoBeanDefFoundException("Only available on Linux")
    return LinuxToolRunningStatusChecker(get())
}

private fun Scope.macOsToolRunningStatusCheckerFactory(parametersHolder: ParametersHolder): MacOsToolRunningStatusChecker {
    if (get<OS.Type>().isMac().not()) throw NoBeanDefFoundException("Only available on macOS")
    return MacOsToolRunningStatusChecker(get(), get())
}

private fun Scope.windowsToolRunningStatusCheckerFactory(parametersHolder: ParametersHolder): WindowsToolRunningStatusChecker {
    if (get<OS.Type>().isWindows().not()) throw NoBeanDefFoundException("Only available on Windows")
    return WindowsToolRunningStatusChecker()
}

/**
 * The local tool services: where tools are looked for and how they are scanned, the channel files,
 * the available tools from the feed, licence agreements, recovery of interrupted installations.
 */
private fun Module.toolServicesDefinitions() {
    single<LocalToolPathManager> {
        // getAll gathers every LocalToolPathProvider binding, including the desktop-file scanner
        // on Linux. The third argument is 2 on macOS and 1 on other systems.
        LocalToolPathManagerImpl(getAll<LocalToolPathProvider>(), get(), if (get<OS.Type>() == OS.Type.Mac) 2 else 1, coroutineScope = get())
    }
    // macOS tools keep their metadata inside the .app bundle, e.g. Contents/Resources/build.txt.
    single<LocalToolScanner> {
        // On macOS each metadata file is looked up relative to Contents/Resources, so
        // product-info.json becomes Contents/Resources/product-info.json.
        if (get<OS.Type>() == OS.Type.Mac) {
            val resources = "Contents".toPath().resolve("Resources")
            // The trailing predicate limits macOS candidates to entries whose name ends in ".app".
            // The other branch passes none and reads the files from the tool's root.
            LocalToolScannerImpl(get(), resources.resolve("product-info.json"), resources.resolve("build.txt"), resources.resolve(".toolbox-ignore")) { it.name.endsWith(".app") }
        } else {
            LocalToolScannerImpl(get(), "product-info.json".toPath(), "build.txt".toPath(), ".toolbox-ignore".toPath())
        }
    }
    single<LocalToolProvider> { LocalToolProviderImpl(get(), get()) }
    // Accepted licence agreements are kept in the storage provided by StorageManager.
    single<LicenseAgreementManager> { LicenseAgreementManagerImpl(get<StorageManager>().storage) }
    // The directory and serializers are picked by the "channelDirectory" and "channelSerializers"
    // qualifiers.
    single<ChannelFileHelper> { ChannelFileHelperImpl(get(named("channelDirectory")), get(named("channelSerializers")), get()) }
    single<PreinstalledChannelFileHelper> { PreinstalledChannelFileHelperImpl(get(named("preinstalledChannelDirectory")), get()) }
    // The two getAll calls inject lists of every binding of the element types the constructor
    // expects.
    single<AvailableToolProvider> { AvailableToolProviderImpl(get(), getAll(), getAll(), get(), get(), get()) }
    single<AvailableSubscriptionsProvider> { AvailableSubscriptionsProviderImpl(get(), get(), get(), get()) }
    // Both refreshers bind ToolRefreshHandler, so a getAll of that type returns both. The cleaner
    // reads the live settings object.
    single { BackupDirectoryCleaner(get(), get(), get<SettingsManager>().settings) } bind ToolRefreshHandler::class
    single { ToolIconRefresher(get(), get(), get<AvailableToolProvider>().state) } bind ToolRefreshHandler::class
    single<ToolLogCollector> { ToolLogCollectorImpl(getAll<ToolSpecificLogCollector>()) }
    single<VSCodePaths> { VSCodePathsImpl() }
    // A single instance answers both IntellijToolBuildQuery and ToolBuildQuery. It works from the
    // feed's tool state.
    single<IntellijToolBuildQuery> { LocalIntellijToolBuildQuery(get<AvailableToolProvider>().state, get()) } bind ToolBuildQuery::class
    // `jetbrains://<channel>.tool/...` links: open a project, checkout, navigate, forwarded to the tool.
    single { ToolManagerProtocolHandler(get(), get<ToolManager>().model, get<AvailableToolProvider>().state, get(), SimpleRateLimiter(), get<StatisticsManager>().logger, get(), get()) } bind ProtocolHandler::class
    // The local tools as the window's lists show them, and their per-tool settings.
    single { LocalToolStateManager(get<AvailableToolProvider>().state, get(), get(), get(), get(), get(), get(), get(), get()) } bind ToolStateManager::class
    // It shares the feed state with the state manager above, as do the protocol handler and build
    // query.
    single { LocalToolSettingsManager(get<AvailableToolProvider>().state, get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) } bind ToolSettingsManager::class
    // The feed's post-install/post-update steps and pre-uninstall steps, run by the configuring
    // and uninstall workers.
    single { PostInstallConfigurator(getAll(), get(), get(), get(), get(), get()) } bind ToolConfigurator::class
    // Both configurators are ToolConfigurator bindings and differ in which getAll list and
    // dependencies they receive.
    single { PostUpdateConfigurator(getAll(), get(), get(), get(), get()) } bind ToolConfigurator::class
    // Like the configurators, it gets the list of every binding of its first parameter's element
    // type.
    single { PreUninstallHandler(getAll(), get(), get(), get(), get()) } bind ToolUninstallHandler::class

    // Progress of an installation is recorded under the cache location, where recovery looks for it.
    val recoveryPath = named("recoveryPath")
    // The recovery directory sits under the cache location: if that is C, progress is recorded in
    // C/recovery.
    single(recoveryPath) { get<WellKnownPaths>().toolboxCacheLocation.resolve("recovery") }
    // The same qualifier is used here and for RecoveryManagerImpl, so the tracker writes where
    // recovery reads.
    single<InstallationProgressTracker.Factory> { InstallationProgressTrackerFactory(get(recoveryPath), get(), get()) }
    // One instance is both the RecoveryManager and the worker of the Recovering state.
    single { RecoveryManagerImpl(get(recoveryPath), get(), get(), get()) } binds arrayOf(RecoveryManager::class, ChannelStateWorker::class)
}

/** Launching tools and following their processes. */
private fun Module.toolProcessDefinitions() {
    // Each worker is bound as ToolProcessStateWorker so the getAll below can collect it.
    single { LaunchingStateWorker(get(), get()) } bind ToolProcessStateWorker::class
    single { DiscoveringStateWorker(get(), get(), get()) } bind ToolProcessStateWorker::class
    single { DiscoveringViaStatusStateWorker(get()) } bind ToolProcessStateWorker::class
    single { ExitingStateWorker(get(), get(), get(), get(), get()) } bind ToolProcessStateWorker::class
    // ToolProcessStateWorkers wraps the list of all ToolProcessStateWorker bindings, including the
    // four above, for the process manager.
    single<ToolProcessManager> { ToolProcessManagerImpl(get(), get(), ToolProcessStateWorkers(getAll<ToolProcessStateWorker<*>>())) }
    single<ToolLaunchManager> { LocalToolLaunchManager(get(), get(), get()) }
    // Built with no dependencies from the container.
    single<LaunchRestrictionManager> { LaunchRestrictionManagerImpl() }
}
