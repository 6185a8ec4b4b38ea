package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.SettingsStorage
import com.jetbrains.toolbox.ui.window.ComposeWindowsService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

/**
 * The main process's paths: the platform's data location and its `.settings.json`, on the real file system.
 */
fun getDefaultBootstrapDependencies(): ToolboxApplicationBootstrapDependencies =
  ToolboxApplicationBootstrapDependencies(
    wellKnownPaths = StandardPaths,
    pathToSettings = StandardPaths.toolboxDataLocation.resolve(".settings.json"),
    fileSystem = FileSystem.SYSTEM,
  )

/** What every container gets from the bootstrap dependencies. */
private fun ToolboxApplicationBootstrapDependencies.toModule(): Module = module {
  single<WellKnownPaths> { wellKnownPaths }
  single<Path>(named("settings")) { pathToSettings }
  single<FileSystem> { fileSystem }
}

/**
 * Builds the backend of the main process. The install-mode container runs the OS startup tasks
 * first; install, uninstall and integrate modes end there. Otherwise the full container is built and
 * the application shows its window and tray once it is up, then handles this launch's command line.
 * [allowDeploymentOverrideActuallyDangerous] is true in release builds, which submit exception
 * reports; development builds keep the dummy submitter.
 */
fun createToolboxApplication(
  commandLine: CommandLine,
  bootstrapDependencies: ToolboxApplicationBootstrapDependencies,
  pluginApiClassLoader: ClassLoader,
  allowDeploymentOverrideActuallyDangerous: Boolean,
): ToolboxApplicationCreationResult {
  Logger.info("Command line: $commandLine")
  val bootstrap = bootstrapDependencies.toModule()

  val shouldExit = try {
    val installKoin = ToolboxContainerCreator.createToolboxInstallModeContainer(bootstrap, commandLine)
    val settingsStorage = installKoin.get<SettingsStorage>()
    installKoin.get<OSIntegrationManagerImpl>().performStartupTasks(
      settingsStorage.readSettings(createFileIfMissingOrEmpty = true),
      Clock.System,
    ) { settingsStorage.saveSettings(it) }
  } finally {
    stopKoin()
  }
  if (shouldExit) return ToolboxApplicationCreationResult.ShouldExit

  val koin = ToolboxContainerCreator.createFullToolboxContainer(
    bootstrap,
    commandLine,
    pluginApiClassLoader,
    additionalKoinModules = emptyList(),
    submitExceptionsToAnalyzer = allowDeploymentOverrideActuallyDangerous,
  )
  val application = ToolboxApplicationImpl(koin) {
    koin.get<ComposeWindowsService>().run()
    // The window opens at the start unless it is asked to start minimized (the tray icon stays).
    if (!commandLine.isMinimize) koin.get<WindowManager>().showWindow()
  }
  application.handleCommandLineArguments(commandLine, fromSecondInstance = false)
  koin.get<CoroutineScope>().followOsIntegrationSettings(koin.get(), koin.get())
  // Serves and starts the separate UI process whenever internal settings allow it.
  koin.get<FrontendLauncher>()
  return ToolboxApplicationCreationResult.Success(application)
}

/** The autostart entry and the start-menu shortcut follow their settings while the app runs. */
fun CoroutineScope.followOsIntegrationSettings(settingsManager: SettingsManager, osIntegrationManager: OSIntegrationManagerImpl) = launch {
  settingsManager.settings.map { it.autostart to it.startMenuShortcut }.distinctUntilChanged().drop(1)
    .collect { osIntegrationManager.onSettingsChange(settingsManager) }
}

/**
 * A small container (the install-mode one) that is enough to end a running agent and start the app again.
 */
fun createKoinWhenAgentRunning(commandLine: CommandLine, bootstrapDependencies: ToolboxApplicationBootstrapDependencies): Koin =
  ToolboxContainerCreator.createToolboxInstallModeContainer(bootstrapDependencies.toModule(), commandLine)
