package com.jetbrains.toolbox.entry

import com.jetbrains.rhizomedb.dbJson
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.frontend.FrontendDialogEntity
import com.jetbrains.toolbox.frontend.FrontendSettingsEntity
import com.jetbrains.toolbox.frontend.ToolboxFrontendCommonRpcs
import com.jetbrains.toolbox.frontend.ToolboxRhizomeRemoteKernelRpc
import com.jetbrains.toolbox.rhizome.CommonInstructionSet
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.theme.ThemeManager
import fleet.kernel.rebase.InstructionDecoder
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import fleet.kernel.transactor
import java.io.File
import java.lang.management.ManagementFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.rpc.krpc.rpcServerConfig
import kotlinx.rpc.krpc.serialization.json.json
import org.koin.core.Koin
import org.tinylog.kotlin.Logger

/**
 * Runs the UI in a separate process while internal mode is on, the frontend process is allowed and a
 * frontend dialog is open (the embedded window worker stands down for that time): serves the UI
 * process's kRPC services on the frontend socket (settings and theme, and this process's entity store
 * as its remote kernel) and starts the UI process, ending it when the conditions no longer hold.
 */
class FrontendLauncher(private val koin: Koin) {
  private val settingsManager = koin.get<SettingsManager>()
  private val themeManager = koin.get<ThemeManager>()

  private val commonRpcs = object : ToolboxFrontendCommonRpcs {
    override fun getSettingsFlow(): Flow<SelfSettings> = settingsManager.settings
    override fun getDarkThemeFlow(): Flow<Boolean> = themeManager.isDarkTheme
  }

  init {
    koin.get<CoroutineScope>().launch {
      val externalFrontendEnabled = query {
        FrontendSettingsEntity.allowFrontendProcess && FrontendDialogEntity.all().isNotEmpty()
      }.asValuesFlow()
      externalFrontendEnabled.combine(settingsManager.settings.mapState { it.internal.enabled }) { external, internal -> external && internal }
        .distinctUntilChanged()
        .collectLatest { if (it) runFrontend() }
    }
  }

  private suspend fun runFrontend() = coroutineScope {
    val transactor = transactor()
    val config = rpcServerConfig { serialization { json(dbJson) } }
    val socket = FrontendKrpcServer.listen(this, config) { server, context ->
      server.registerService(ToolboxFrontendCommonRpcs::class) { commonRpcs }
      server.registerService(ToolboxRhizomeRemoteKernelRpc::class) {
        RhizomeRemoteKernelImpl(transactor, CoroutineScope(context), InstructionDecoder(CommonInstructionSet))
      }
    }
    val java = File(System.getProperty("java.home"), "bin/java").path
    val command = listOf(java) + ManagementFactory.getRuntimeMXBean().inputArguments +
      listOf("-cp", System.getProperty("java.class.path"), "com.jetbrains.toolbox.entry.ToolboxProcessEarlyEntry")
    Logger.info("Starting the UI process")
    val process = ProcessBuilder(command).inheritIO().start()
    try {
      // Suspends (collectLatest starts this block undispatched on the collecting thread, so a blocking
      // wait would keep it from taking the next value and cancelling this block)
      val exitCode = process.onExit().await().exitValue()
      Logger.info("The UI process ended with $exitCode")
    }
    finally {
      process.destroy()
      socket.close()
    }
  }
}
