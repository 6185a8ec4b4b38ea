/*
 * Boots a Toolbox desktop process and decides through an IPC start lock whether it becomes the
 * main instance or a secondary one. A secondary instance forwards its command line to the main
 * instance and exits with the returned code. The exception is result 54 with a display available,
 * where a dialog offers to kill the running agent and relaunch. A main instance checks build
 * expiry, optionally copies settings and exits, or creates the application and starts IPC around
 * it. startToolboxMain reports the outcome as true (exit after init), false (running) or null
 * (failure).
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.CommandLineResult
import com.jetbrains.toolbox.CommonApplicationSetup
import com.jetbrains.toolbox.StandardPathsBase
import com.jetbrains.toolbox.common.UnixDomainSocketsUtil
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.defaultLogLevel
import com.jetbrains.toolbox.getLogsDirectory
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.ipc.ApplicationStartLock
import com.jetbrains.toolbox.ipc.IpcInstanceFactory
import com.jetbrains.toolbox.ipc.MainInstance
import com.jetbrains.toolbox.ipc.SecondaryInstance
import com.jetbrains.toolbox.platform.Platform
import com.jetbrains.toolbox.settings.SettingsStorage
import java.awt.GraphicsEnvironment
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import javax.swing.JOptionPane
import kotlin.io.deleteRecursively
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.copyToRecursively
import kotlin.jvm.optionals.getOrNull
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.toJavaInstant
import okio.Path
import org.tinylog.Level
import org.tinylog.kotlin.Logger

object ToolboxEntry {
  @JvmStatic
  val openWindowHandler: Runnable = Runnable {
    Logger.info("Opening toolbox window from native handle...")
    JBRSetup.listener?.appReopened(null)
  }

  @JvmStatic
  fun startToolboxMain(args: Array<String>, pluginApiClassLoader: ClassLoader): Boolean? { return try {
    Build.isAgent = false

    CommonApplicationSetup.setupSystemProperties()

    JBRSetup.setupJBR()
    val commandLine = CommandLine(args)

    val logger = AppBootstrapLogger(commandLine, getLogsDirectory())
    // Uncaught exceptions on any thread go to the bootstrap logger with an empty message.
    Thread.setDefaultUncaughtExceptionHandler { _, e -> logger.error(e, "") }

    // Code that loads classes through the thread's context class loader then sees the classes of
    // this object's loader.
    Thread.currentThread().contextClassLoader = this::class.java.classLoader

    val defaultBootstrapDependencies = getDefaultBootstrapDependencies()
    //early settings are required only to define default log level
    val earlySettings = SettingsStorage(
      defaultBootstrapDependencies.pathToSettings,
      defaultBootstrapDependencies.fileSystem,
      logger
    ).readSettings(createFileIfMissingOrEmpty = false)
    // Settings are read without creating a missing or empty file, and an unset log level falls
    // back to the build default.
    logger.defaultLogLevel = earlySettings.advanced.logLevel ?: Build.defaultLogLevel

    val pid = ProcessHandle.current().pid()
    logger.info("pid: $pid")

    // The main instance and any secondary one derive the same socket path from the "Toolbox"
    // standard paths, under the name "ipc".
    val ipcInstanceFactory = IpcInstanceFactory(
      logger,
      pid,
      with(UnixDomainSocketsUtil) { StandardPathsBase("Toolbox").getSocketPath("ipc") }
    )

    // Role selection happens before any instance-specific work, so failing here returns null
    // without side effects from either role.
    val ipcInstance = try {
      runBlocking {
        ApplicationStartLock.lockAndStart(logger, ipcInstanceFactory)
      }
    } catch (t: Throwable) {
      logger.error(t, "Failed to determine instance type or ensure the IPC")
      return null
    }

    if (ipcInstance is SecondaryInstance) {
      // If the main instance cannot be reached, the process exits with code 52.
      val messageToMainInstanceResult = try {
        runBlocking {
          ipcInstanceFactory.secondary().sendToMain(isAgent = false, cli = commandLine)
        }
      } catch (t: Throwable) {
        Logger.error(t, "Failed to send message to the main instance")
        exitProcess(52)
      }

      // 54: the main instance is a running Toolbox Agent
      if (messageToMainInstanceResult.result == 54 && !GraphicsEnvironment.isHeadless()) {
        val agentPid = runBlocking { ipcInstanceFactory.secondary().getMainInstancePid(Level.INFO) }
        showRunningAgentWindow(commandLine, defaultBootstrapDependencies, agentPid, messageToMainInstanceResult)

        // Not reached: the dialog coroutine ends the process.
        return false
      }

      // In the ordinary secondary case, the main instance's output and error are relayed, and its
      // result becomes this process's exit code.
      println(messageToMainInstanceResult.output)
      System.err.println(messageToMainInstanceResult.error)
      exitProcess(messageToMainInstanceResult.result)
    }

    // A failing require throws IllegalArgumentException, which the outer catch turns into null.
    require(ipcInstance is MainInstance) { "Expected MainInstance, got ${ipcInstance::class.java.name}" }

    if (Platform.isRunningUnderEmulator()) {
      Logger.warn("Running under emulation")
    }
    if (Build.isTimeBombEnabled) {
      val maxSecondsSinceBuild = 30 * 24 * 60 * 60 //30 days
      // The environment value is clamped to 0..2592000 seconds, and unset or non-numeric values
      // mean 30 days. For example, "-5" gives 0, so the build expires right after its build date,
      // while "9999999" gives 2592000.
      val timeBombDelay = System.getenv("TOOLBOX_TIMEBOMB_TEST_SECONDS")?.toIntOrNull()?.let {
        minOf(if (it < 0) 0 else it, maxSecondsSinceBuild)
      } ?: maxSecondsSinceBuild
      // An expired build exits with code 911 before any services are created.
      if ((Instant.now() > Build.buildDate.toJavaInstant().plus(timeBombDelay.toLong(), ChronoUnit.SECONDS))) {
        Logger.error("The build is expired. Please use newer dev build")
        exitProcess(911)
      }
    }

    // This copy-only mode exits with 0 on success, and a copy failure propagates to the outer
    // catch.
    if (commandLine.copySettingsToDev) {
      copySettingsFromProdToDev()
      Logger.info("Successfully copied settings to Dev folder")
      exitProcess(0)
    }

    val bootstrap = defaultBootstrapDependencies
    val creationResult = try {
      // Deployment overrides are allowed only for non-SNAPSHOT builds.
      createToolboxApplication(
        commandLine = commandLine,
        bootstrapDependencies = bootstrap,
        pluginApiClassLoader = pluginApiClassLoader,
        allowDeploymentOverrideActuallyDangerous = !Build.isSNAPSHOT
      )
    } catch (throwable: Throwable) {
      Logger.error(throwable, "Failed to create services: ${throwable.message}")
      return null
    }

    return when (creationResult) {
      ToolboxApplicationCreationResult.ShouldExit -> {
        Logger.info("Should exit after init")
        true
      }

      is ToolboxApplicationCreationResult.Success -> {
        Logger.info("Toolbox App initialized!")

        try {
          // false tells the caller that the application is now running on top of IPC.
          ipcInstance.startIpc(creationResult.toolboxApplication)
          false
        } catch (t: Throwable) {
          Logger.error(t, "Failed to start IPC")
          null
        }
      }
    }
  } catch (t: Throwable) {
    // The failure goes to stderr directly, not through a logger.
    t.printStackTrace()
    null
  } }

  @OptIn(ExperimentalPathApi::class)
  private fun copySettingsFromProdToDev() {
    // The destination is deleted first, so files that exist only in the old destination do not
    // survive the copy. Links are not followed, and the first copy error is rethrown.
    fun copyFileTree(src: Path, dest: Path) {
      dest.toFile().deleteRecursively()
      src.toNioPath().copyToRecursively(dest.toNioPath(), { _, _, exc -> throw exc }, followLinks = false, overwrite = true)
    }

    // Only the data location is copied from the "Toolbox" paths to the "Toolbox-Dev" paths.
    val appPaths = StandardPathsBase("Toolbox") as WellKnownPaths
    val devAppPath = StandardPathsBase("Toolbox-Dev") as WellKnownPaths

    copyFileTree(appPaths.toolboxDataLocation, devAppPath.toolboxDataLocation)
  }

  /**
   * Blocks the secondary process until the dialog coroutine ends the process. Every branch of the
   * coroutine, and its cancellation, ends in quitToolboxApp with the main instance's result.
   */
  private fun showRunningAgentWindow(
    commandLine: CommandLine,
    defaultBootstrapDependencies: ToolboxApplicationBootstrapDependencies,
    agentPid: Long,
    messageToMainInstanceResult: CommandLineResult,
  ) {
    Logger.info("The Toolbox Agent process (PID: $agentPid) has to be terminated before launching Toolbox App")

    // A separate Koin container built for the agent-running case supplies the OS integration and
    // the coroutine scope.
    val koin = createKoinWhenAgentRunning(commandLine, defaultBootstrapDependencies)
    val osIntegrationManager = koin.get<OSIntegrationManager>()

    val coroutineScope = koin.get<CoroutineScope>()

    val job = coroutineScope.launch(Dispatchers.Default) {
      val userDecision = try {
        JOptionPane.showConfirmDialog(
          null,
          "The Toolbox App cannot start while the Toolbox Agent is running.\n" +
          "To continue, the Toolbox Agent process (PID: $agentPid) has to be terminated first.\n\n" +
          "Do you want to terminate the Toolbox Agent and restart Toolbox App?",
          "Toolbox Agent Is Already Running",
          JOptionPane.YES_NO_OPTION,
        )
      } catch (c: CancellationException) {
        // Cancellation is rethrown so it is not reported as a dialog failure; the completion
        // handler below still quits.
        throw c
      } catch (t: Throwable) {
        Logger.error(t, "Failed to show Toolbox Agent termination dialog")

        quitToolboxApp(messageToMainInstanceResult)
        return@launch
      }

      if (userDecision == JOptionPane.YES_OPTION) {
        // Short-circuiting means a restart is attempted only after the agent is confirmed stopped.
        // Either way, this process then quits.
        if (killAgentWithMessages(agentPid) && restartToolboxAppWithMessages(osIntegrationManager)) {
          Logger.info("Shutting down this Toolbox App instance in order to restart")
          quitToolboxApp(messageToMainInstanceResult)
        } else {
          Logger.error("Failed to start the Toolbox App due to the running Toolbox Agent. Quitting the Toolbox App")
          quitToolboxApp(messageToMainInstanceResult)
        }
      } else {
        quitToolboxApp(messageToMainInstanceResult)
      }
    }

    job.invokeOnCompletion {
      // A cancelled dialog coroutine also quits this Toolbox App
      if (it is CancellationException) {
        quitToolboxApp(messageToMainInstanceResult)
      }
    }
    // The dialog runs on daemon threads: the process waits here until the coroutine exits it.
    runBlocking { job.join() }
  }

  /**
   * Unlike the relay in startToolboxMain, this writes stderr before stdout, then exits with the
   * main instance's code.
   */
  private fun quitToolboxApp(messageToMainInstanceResult: CommandLineResult) {
    System.err.println(messageToMainInstanceResult.error)
    println(messageToMainInstanceResult.output)
    exitProcess(messageToMainInstanceResult.result)
  }

  /**
   * Shows an error dialog and returns false when the agent could not be stopped.
   */
  private fun killAgentWithMessages(agentPid: Long): Boolean {
    if (!killAgent(agentPid)) {
      JOptionPane.showMessageDialog(
        null,
        "Failed to kill the Toolbox Agent (pid: $agentPid). Try to kill it manually and restart the Toolbox App",
        "Failed to kill the Toolbox Agent",
        JOptionPane.ERROR_MESSAGE
      )
      return false
    }

    return true
  }

  private fun restartToolboxAppWithMessages(osIntegrationManager: OSIntegrationManager): Boolean {
    if (!osIntegrationManager.runToolboxApp()) {
      JOptionPane.showMessageDialog(
        null,
        "Successfully killed Toolbox Agent but failed to restart Toolbox App. Try to restart the Toolbox App manually",
        "Failed to restart the Toolbox App",
        JOptionPane.ERROR_MESSAGE
      )
      return false
    }
    return true
  }

  /**
   * Asks the process to stop, polling every 500 ms for up to 5 seconds (about ten checks), then
   * forces it with the same wait. The result is false only if no handle exists at the start, or if
   * the process is still present after the forced wait.
   */
  private fun killAgent(agentPid: Long): Boolean {
    val handle = ProcessHandle.of(agentPid).getOrNull()
    if (handle == null) {
      Logger.error("Failed to kill Toolbox Agent: couldn't get process handle of PID: $agentPid")
      return false
    }
    handle.destroy()

    val didStop = runBlocking {
      // withTimeoutOrNull yields null on timeout, so comparing with true turns a timeout into
      // false.
      withTimeoutOrNull(5.seconds) {
        while (handle.isAlive) {
          delay(500.milliseconds)
        }
        true
      } == true
    }

    if (!didStop) {
      // If the PID no longer resolves to a process, it counts as stopped.
      val destroyForciblyHandle = ProcessHandle.of(agentPid).getOrNull() ?: return true
      Logger.warn("Process with PID: $agentPid hasn't finished normally. Killing forcibly")
      destroyForciblyHandle.destroyForcibly()

      val didDestroyForcibly = runBlocking {
        withTimeoutOrNull(5.seconds) {
          while (destroyForciblyHandle.isAlive) {
            delay(500.milliseconds)
          }
          true
        } == true
      }

      if (!didDestroyForcibly) {
        // A PID that vanished during the forced wait still counts as success.
        ProcessHandle.of(agentPid).getOrNull() ?: return true
        Logger.warn("Process with PID: $agentPid hasn't finished forcibly. Couldn't stop Agent automatically")
        return false
      }
    }

    return true
  }
}
