/*
 * Represents one saved SSH endpoint as a remote environment. Its name comes from the endpoint
 * alias and its connection info is the endpoint with the provider's current timeout. Renames,
 * deletes and auto-connect flags are passed back to the owning SshRemoteProvider. Connecting means
 * emitting true on connectionRequest. The before-connection hook turns the per-environment
 * auto-connect setting on and the after-disconnect hook turns it off, so an environment left
 * connected reconnects on the next start once it is first shown.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.remoteDev.AfterDisconnectHook
import com.jetbrains.toolbox.api.remoteDev.BeforeConnectionHook
import com.jetbrains.toolbox.api.remoteDev.EnvironmentVisibilityState
import com.jetbrains.toolbox.api.remoteDev.RemoteEnvironmentAbility
import com.jetbrains.toolbox.api.remoteDev.RemoteProviderEnvironment
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.SshEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.gateway.ssh.model.Endpoint
import com.jetbrains.toolbox.gateway.ssh.presentation.defaultPresentableName
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class SshRemoteEnvironment(
  val extension: SshRemoteProvider,
  val endpoint: Endpoint,
  i18n: LocalizableStringFactory,
) : RemoteProviderEnvironment(endpoint.toUsernameHostPortString()) {
  /**
   * Completed by the first setVisible call that reports any kind of visibility; later completions
   * have no effect, so the auto-connect in init fires at most once.
   */
  private val onFirstVisibility = CompletableDeferred<Unit>()

  override val supportedFeatures: Set<RemoteEnvironmentAbility> = setOf(RemoteEnvironmentAbility.CAN_RENAME)

  override val state: MutableStateFlow<RemoteEnvironmentState> =
    MutableStateFlow(StandardRemoteEnvironmentState.Active)

  override val description: MutableStateFlow<EnvironmentDescription> =
    MutableStateFlow(EnvironmentDescription.General(
      null
    ))

  /**
   * A replay of one keeps the latest request for a collector that subscribes after connect has
   * emitted.
   */
  override val connectionRequest: MutableSharedFlow<Boolean> = MutableSharedFlow(1)

  override val actionsList: MutableStateFlow<List<ActionDescription>> = MutableStateFlow(emptyList())

  /**
   * Shows the string the user originally typed when the endpoint kept it, otherwise a rebuilt
   * command such as ssh -p 2222 dev@box.
   */
  override val additionalEnvironmentInformation: Map<LocalizableString, String> =
    mapOf(i18n.ptrl("Connection string") to (endpoint.originalConnectionString ?: endpoint.toSshConnectionString()))

  override val beforeConnectionHooks: List<BeforeConnectionHook> = listOf(BeforeConnectionHook {
    extension.setAutoConnect(id, true)
  })

  override val afterDisconnectHooks: List<AfterDisconnectHook> = listOf(object : AfterDisconnectHook {
    override fun afterDisconnect() {
      extension.setAutoConnect(id, false)
    }
  })

  init {
    // Reconnect automatically once the environment is first shown
    if (extension.getAutoConnect(id)) {
      extension.pluginScope.launch(Dispatchers.IO) {
        onFirstVisibility.await()
        connect()
      }
    }
  }

  override var name: String
    get() = endpoint.alias ?: endpoint.defaultPresentableName()
    set(value) {
      // Skipping an unchanged name avoids a needless provider refresh.
      if (value == name) {
        return
      }
      endpoint.alias = value
      extension.refresh()
    }

  override suspend fun getContentsView(): EnvironmentContentsView = object : SshEnvironmentContentsView {
    // Copies the endpoint on each call, so a timeout changed in settings applies to the next
    // connection without altering the stored endpoint.
    override suspend fun getConnectionInfo(): SshConnectionInfo = endpoint.copy(connectionTimeoutMillis = extension.timeoutMillis)
  }

  override fun setVisible(environmentVisibilityState: EnvironmentVisibilityState) {
    Logger.debug("Visibility changed $environmentVisibilityState")
    if (environmentVisibilityState.statusVisible || environmentVisibilityState.contentsVisible || environmentVisibilityState.isBackendConnected) {
      onFirstVisibility.complete(Unit)
    }
  }

  suspend fun connect() {
    connectionRequest.emit(true)
  }

  override fun onDelete() {
    extension.removeEnvironment(this)
  }

  companion object {
    /**
     * Example: userName dev, host box, port 22 gives dev@box:22; a null user and port 0 give just
     * box.
     */
    fun SshConnectionInfo.toUsernameHostPortString(): String =
      "${if (userName != null) "$userName@" else ""}$host${if (port != 0) ":$port" else ""}"

    /**
     * Example: port 2222, one key /k, no config file, user dev and host box give ssh -p 2222 -i
     * "/k" dev@box; port 0 drops the -p part.
     */
    fun SshConnectionInfo.toSshConnectionString(): String =
      "ssh${if (port != 0) " -p $port" else ""}${
        privateKeyPaths.orEmpty().joinToString(" ") { " -i \"$it\"" }
      }${if (sshConfigPath != null) " -F \"${sshConfigPath}\"" else ""} ${if (userName != null) "$userName@" else ""}$host"
  }
}
