/*
 * Builds OpenSshConnection objects for dev environments and hands each one the same collaborators
 * that this service holds. On each call, the current ssh executable location state is mapped to a
 * flow of the path. That flow is null while no location is set. The connection info is passed
 * through unchanged. The askpass service is started on the first connection and then shared by
 * every connection built here.
 */
package com.jetbrains.toolbox.gateway.ssh.openssh

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.ssh.SshAuthenticationManager
import com.jetbrains.toolbox.gateway.ssh.SshConnection
import com.jetbrains.toolbox.gateway.ssh.SshConnectionService
import com.jetbrains.toolbox.gateway.ssh.SshExecutableLocation
import com.jetbrains.toolbox.gateway.ssh.SshOutputDumpImpl
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.openssh.OpenSshFactory
import com.jetbrains.toolbox.opensshAskpass.AskpassService
import com.jetbrains.toolbox.opensshAskpass.AskpassServiceStarter
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem

class OpenSshConnectionServiceImpl(
  private val sshExecutableLocation: SshExecutableLocation,
  private val authenticationManager: SshAuthenticationManager,
  private val dialogManager: DialogManager,
  private val openSshFactory: OpenSshFactory,
  openSshAskpassServiceStarter: AskpassServiceStarter,
  gatewayPromptHandler: GatewayAskpassHandler,
  private val preprocessor: SshConnectionInfoPreprocessor,
  private val fileSystem: FileSystem,
  private val sshOutputDumpImpl: SshOutputDumpImpl?,
  private val scope: CoroutineScope
) : SshConnectionService() {
  /**
   * Lazy, so the askpass helper is started in the service scope only when the first connection
   * needs it. Kotlin's default lazy is synchronized, so concurrent first calls still start it
   * once.
   */
  private val askpassService: AskpassService by lazy {
    openSshAskpassServiceStarter.start(gatewayPromptHandler, scope)
  }

  override suspend fun createNewSshConnection(
    devEnvironmentId: DevEnvironmentId,
    sshConnectionInfo: SshConnectionInfo
  ): SshConnection {
    return OpenSshConnection(
      devEnvironmentId = devEnvironmentId,
      sshExecutable = sshExecutableLocation.state.mapState {
        it?.location
      },
      sshConnectionInfo = sshConnectionInfo,
      askpassService = askpassService,
      authenticationManager = authenticationManager,
      preprocessor = preprocessor,
      openSshFactory = openSshFactory,
      dialogManager = dialogManager,
      fileSystem = fileSystem,
      sshOutputDump = sshOutputDumpImpl,
      scope = scope
    )
  }
}
