package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.platform.OS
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
import org.koin.core.error.NoBeanDefFoundException
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import org.koin.dsl.module

private val clientToolExtensionSerializersModule = module {
    // This is a factory, so each request gets a new registrar, resolvable through
    // ExtensionRegistrar.
    factory {
        ClientToolExtensionRegistrar()
    } bind ExtensionRegistrar::class
}

private val lazyToolsModule = module {
    lazyToolsModuleDefinitions()
}

/**
 * Every definition is a single that is not created at start, so each one is built on first request
 * and then reused.
 */
private fun Module.lazyToolsModuleDefinitions() {
    single { processLauncherFactory(it) }

    single { toolLauncherFactory(it) }

    single { toolUninstallerFactory(it) }

    single { toolRunningStatusCheckerFactory(it) }

    single { linuxToolRunningStatusCheckerFactory(it) }

    single { macOsToolRunningStatusCheckerFactory(it) }

    single { windowsToolRunningStatusCheckerFactory(it) }

    single { linuxDesktopFileScannerFactory(it) }
}

private val eagerToolsModule = module {
}

val toolsModule = module {
    includes(lazyToolsModule, eagerToolsModule)
}

private fun Scope.linuxDesktopFileScannerFactory(parametersHolder: ParametersHolder): LinuxDesktopFileScanner =
    LinuxDesktopFileScanner(get())

/**
 * The when has no else branch, so every OS.Type value needs its own launcher here. The OS.Type is
 * resolved once, when this singleton is first requested.
 */
private fun Scope.processLauncherFactory(parametersHolder: ParametersHolder): ProcessLauncher = when (get<OS.Type>()) {
    OS.Type.Linux -> LinuxProcessLauncher(get(), get())
    OS.Type.Mac -> MacOSProcessLauncher(get(), get(), get())
    OS.Type.Windows -> WindowsProcessLauncher(get(), get())
}

/**
 * This wraps whichever OS-specific ProcessLauncher singleton was chosen by processLauncherFactory.
 */
private fun Scope.toolLauncherFactory(parametersHolder: ParametersHolder): ToolLauncher {
    val processLauncher = get<ProcessLauncher>()
    val toolManager = get<ToolManager>()

    return LocalToolLauncher(processLauncher, toolManager, get())
}

private fun Scope.toolUninstallerFactory(parametersHolder: ParametersHolder): ToolUninstaller = when (get<OS.Type>()) {
    OS.Type.Linux -> LinuxToolUninstaller(get(), get(), get())
    // The Mac uninstaller takes the Path registered under the "internalToolsDirectory" qualifier.
    // That name must match its declaration exactly, or resolution fails.
    OS.Type.Mac -> MacOsToolUninstaller(get(), get<Path>(named("internalToolsDirectory")), get(), get())
    OS.Type.Windows -> WindowsToolUninstaller(get(), get(), get())
}

/**
 * This delegates to the platform-specific singletons instead of constructing a checker. Asking for
 * ToolRunningStatusChecker therefore returns the same instance as asking for the concrete type.
 */
private fun Scope.toolRunningStatusCheckerFactory(parametersHolder: ParametersHolder): ToolRunningStatusChecker = when (get<OS.Type>()) {
    OS.Type.Linux -> get<LinuxToolRunningStatusChecker>()
    OS.Type.Mac -> get<MacOsToolRunningStatusChecker>()
    OS.Type.Windows -> get<WindowsToolRunningStatusChecker>()
}

// The platform-specific checkers refuse to resolve on any other OS.
private fun Scope.linuxToolRunningStatusCheckerFactory(parametersHolder: ParametersHolder): LinuxToolRunningStatusChecker {
    // Throwing here means resolving this checker on another OS fails like a missing definition
    // instead of building an unusable instance.
    if (get<OS.Type>().isLinux.not()) throw NoBeanDefFoundException("Only available on Linux")
    return LinuxToolRunningStatusChecker(get())
}

private fun Scope.macOsToolRunningStatusCheckerFactory(parametersHolder: ParametersHolder): MacOsToolRunningStatusChecker {
    if (get<OS.Type>().isMac.not()) throw NoBeanDefFoundException("Only available on macOS")
    return MacOsToolRunningStatusChecker(get(), get())
}

private fun Scope.windowsToolRunningStatusCheckerFactory(parametersHolder: ParametersHolder): WindowsToolRunningStatusChecker {
    if (get<OS.Type>().isWindows.not()) throw NoBeanDefFoundException("Only available on Windows")
    return WindowsToolRunningStatusChecker()
}
