/*
 * Starts the frontend process. It configures system properties and logging, connects to the
 * backend over a Unix domain socket and builds a kRPC client on that connection. A
 * supervisor-scoped coroutine then reads the settings and theme flows from the backend and uses
 * them to seed a Koin application, whose window worker loop it starts. A watcher on the transport
 * ends the application once the link reports it is no longer alive. `openWindowHandler` passes a
 * native reopen request on to the JBR listener.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.rhizomedb.dbJson
import com.jetbrains.toolbox.AppFlavor
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.CommonApplicationSetup
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.defaultLogLevel
import com.jetbrains.toolbox.frontend.FrontendConstants
import com.jetbrains.toolbox.frontend.SocketKrpcTransport
import com.jetbrains.toolbox.frontend.ToolboxFrontendCommonRpcs
import com.jetbrains.toolbox.log.BootstrapLogger
import com.jetbrains.toolbox.getLogsDirectory
import com.jetbrains.toolbox.platform.Platform
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.ui.frontend.FrontendWindowWorker

import java.net.StandardProtocolFamily
import java.nio.channels.SocketChannel

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.rpc.krpc.client.KrpcClient
import kotlinx.rpc.krpc.rpcClientConfig
import kotlinx.rpc.krpc.serialization.json.json
import kotlinx.rpc.withService

import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.tinylog.Level
import org.tinylog.kotlin.Logger

@Suppress("unused")
object ToolboxFrontendEntry {

  /**
   * Returns false once the setup coroutine has been joined, and null if any throwable escapes
   * setup, including a failed socket connect.
   */
  @JvmStatic
  @Suppress("unused")
  fun startToolboxMain(args: Array<String>, pluginApiClassLoader: ClassLoader?): Boolean? {
    try {
      Build.isAgent = false

      CommonApplicationSetup.setupSystemProperties()
      JBRSetup.setupJBR()

      val commandLine = CommandLine(args)
      val bootstrapLogger = AppBootstrapLogger(commandLine, getLogsDirectory())
      bootstrapLogger.configureTinyLog(AppFlavor.Frontend)

      // Until tinylog is enabled, uncaught errors go to the bootstrap logger. They are buffered in
      // `messages` and also written out straight away, with the stack trace appended.
      Thread.setDefaultUncaughtExceptionHandler { _, e ->
        val str = ""
        if (bootstrapLogger.isTinylogEnabled) {
          if (e == null) Logger.error(str) else Logger.error(e, str)
        }
        else {
          bootstrapLogger.messages.add(BootstrapLogger.LogEntry(Level.ERROR, str, e))
          val additionalMessage = if (e == null) "" else "\n" + e.stackTraceToString()
          bootstrapLogger.writeln(Level.ERROR, str + additionalMessage)
        }
      }

      // Sets the context class loader to this class's loader, so lookups made through the context
      // loader resolve against it.
      Thread.currentThread().contextClassLoader = javaClass.classLoader

      val address = FrontendConstants.socketAddress
      val clientChannel = SocketChannel.open(StandardProtocolFamily.UNIX)
      // The channel is in blocking mode, so this waits until the connection is made or throws.
      clientChannel.connect(address)

      // The SupervisorJob means a failing child coroutine does not cancel its siblings or the
      // scope.
      val appContext = SupervisorJob() + Dispatchers.IO + CoroutineName("Global Toolbox Context")
      val appScope = CoroutineScope(appContext)

      val rpcConfig = rpcClientConfig {
        serialization {
          json(dbJson)
        }
      }
      val transport = SocketKrpcTransport(appScope, clientChannel, "Backend")
      val rpcClient = FrontendRpcClient(rpcConfig, transport)
      transport.start()

      val commonRpcs = rpcClient.withService<ToolboxFrontendCommonRpcs>()

      val launchJob = appScope.launch {

        // The suspending `stateIn` waits for the first emission, so `settings.value` and
        // `isDarkTheme` already hold backend values on the lines below.
        val settings = commonRpcs.getSettingsFlow().stateIn(appScope)
        val isDarkTheme = commonRpcs.getDarkThemeFlow().stateIn(appScope)

        val pid = settings.value.advanced.logLevel
        // A null log level from the settings falls back to `Build.defaultLogLevel`.
        bootstrapLogger.defaultLogLevel = pid ?: Build.defaultLogLevel
        val message = "pid: ${ProcessHandle.current().pid()}"
        if (bootstrapLogger.isTinylogEnabled) Logger.info(message)
        else {
          bootstrapLogger.messages.add(BootstrapLogger.LogEntry(Level.INFO, message))
          bootstrapLogger.writeln(Level.INFO, message)
        }

        if (Platform.isRunningUnderEmulator()) {
          Logger.warn("Running under emulation")
        }

        val dumbSettingsManager = FrontendSettingsManager(settings)
        val dumbThemeManager = FrontendThemeManager(isDarkTheme)
        val initialModule = module {
          // These are bound under the "raw" qualifier, which keeps them apart from the unqualified
          // CoroutineScope requested from the root scope below.
          single<CoroutineContext>(named("raw")) { appContext }
          single<CoroutineScope>(named("raw")) { appScope }
          single<SettingsManager> { dumbSettingsManager }
          single<ThemeManager> { dumbThemeManager }
          single<KrpcClient> {
            rpcClient
          }
        }

        val koin = createToolboxApplication(commandLine, rpcClient, listOf(initialModule))

        val windowWorker = koin.koin.scopeRegistry.rootScope.get<FrontendWindowWorker>()
        // `startupTimeReported` makes sure the timing is logged only once. For example,
        // 1,250,000,000 ns since `earliestTimestamp` is logged as 1250.0 ms.
        windowWorker.firstWindowComposedCallback = {
          if (!ToolboxProcessEarlyEntry.startupTimeReported) {
            ToolboxProcessEarlyEntry.startupTimeReported = true
            val nanosPassed = System.nanoTime() - ToolboxProcessEarlyEntry.earliestTimestamp
            val msPassed = nanosPassed / 1_000_000.0
            Logger.info("Compose window is shown after $msPassed ms")
          }
        }

        koin.koin.scopeRegistry.rootScope.get<CoroutineScope>().launch {
          windowWorker.workerLoop()
        }
        transport.launch {
          try {
            // Suspends until `isAlive` emits false. The finally block also triggers exit if this
            // coroutine is cancelled or the flow ends or fails without emitting false.
            val rpcIsDead = transport.isAlive().first { live ->
              !live
            }
          }
          finally {
            koin.koin.scopeRegistry.rootScope.get<ExitTrigger>().triggerExit("RPC disconnected")
          }
        }
      }

      // Blocks the calling thread until the setup coroutine has finished.
      runBlocking {
        launchJob.join()
      }

    }
    catch (t: Throwable) {
      t.printStackTrace()
      return null
    }
    return false
  }

  @JvmStatic
  val openWindowHandler: Runnable = Runnable {
    Logger.info("Opening toolbox window from native handle...")
    // If no listener is set, the safe call makes this a no-op.
    JBRSetup.listener?.appReopened(null)
  }

}
