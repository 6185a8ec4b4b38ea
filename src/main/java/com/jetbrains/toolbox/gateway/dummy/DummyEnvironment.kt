/*
 * A remote environment that reports itself as Active, with no description and no actions, whose
 * contents view depends on runAgentProcess. When that flag is set, the view starts a local agent
 * JVM and uses the process's stdout and stdin as the agent connection. Otherwise it serves fixed
 * lists of one IDE and two projects, one of them marked deleted. Both views delegate port
 * forwarding to a connector that hands back the remote port as the local one and does nothing on
 * close. Each agent's stderr is logged from the given scope, and its exit code is logged when the
 * process ends.
 */
package com.jetbrains.toolbox.gateway.dummy

import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.api.remoteDev.EnvironmentVisibilityState
import com.jetbrains.toolbox.api.remoteDev.RemoteProviderEnvironment
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnection
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnection
import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.api.remoteDev.environments.AgentConnectionBasedEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.CachedIdeStub
import com.jetbrains.toolbox.api.remoteDev.environments.CachedProjectStub
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.ManualEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.PortForwardingCapableEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * When name is null, id is used as the name; scope must stay alive as long as the agent processes,
 * since their stderr readers run in it.
 */
class DummyEnvironment(id: String, private val runAgentProcess: Boolean, name: String? = id, private val scope: CoroutineScope) :
  RemoteProviderEnvironment(id) {

  /**
   * An explicit null falls back to id, the same as the default argument.
   */
  override var name: String = name ?: id

  override val state: StateFlow<RemoteEnvironmentState> = SingleStateFlow(StandardRemoteEnvironmentState.Active)
  override val description: StateFlow<EnvironmentDescription> = SingleStateFlow(EnvironmentDescription.General(null))
  override val actionsList: StateFlow<List<ActionDescription>> = SingleStateFlow(emptyList())

  override suspend fun getContentsView(): EnvironmentContentsView {

    // Built on every call and shared by both view variants through interface delegation.
    val dummyForwarder = PortForwardingCapableEnvironmentContentsView {
      //doesn't matter which address we pass, in the dummy client it will result in no-op
      HostTunnelConnector { protocol, remoteAddress, remotePort, localAddress ->

        object : ForwardedConnectionHandle {
          override fun close() {
          }

          override suspend fun getForwardedConnection(): ForwardedConnection {
            // Both ports are remotePort, so remote port 5990 is reported as forwarded on 5990;
            // protocol and both addresses are ignored.
            return ForwardedConnection(remotePort, remotePort)
          }
        }
      }
    }

    return if (runAgentProcess) {
      object : AgentConnectionBasedEnvironmentContentsView, PortForwardingCapableEnvironmentContentsView by dummyForwarder {
        /**
         * Holds the last process started by any handle from this view, so both close methods can
         * reach it.
         */
        private var myProcess: Process? = null

        override fun getAgentConnectionHandle(redeploy: Boolean): AgentConnectionHandle {
          return object : AgentConnectionHandle {
            /**
             * Starting the process blocks, so it runs on the IO dispatcher; each call launches a
             * new agent process.
             */
            override suspend fun getAgentConnection(): AgentConnection = withContext(Dispatchers.IO) {
              runAgent().also {
                myProcess = it
              }.run {
                // The process inputStream is the agent's stdout and its outputStream is the
                // agent's stdin.
                AgentConnection(inputStream, outputStream)
              }
            }

            override suspend fun close() {
              // Closing the handle kills the agent forcibly, while closing the view only asks it
              // to terminate.
              myProcess?.destroyForcibly()
            }

          }
        }

        override fun close() {
          myProcess?.destroy()
        }
      }
    }
    else {
      object : ManualEnvironmentContentsView, PortForwardingCapableEnvironmentContentsView by dummyForwarder {

        /**
         * A single fixed IDE whose running status is unknown (null).
         */
        override val ideListState: Flow<LoadableState<List<CachedIdeStub>>> =
          SingleStateFlow(LoadableState.Value(listOf(
            object : CachedIdeStub {
              val productCode = "IU-231.8770.65"
              override val isRunning: Boolean? = null
            }
          )))
        override val projectListState: Flow<LoadableState<List<CachedProjectStub>>> =
          SingleStateFlow(LoadableState.Value(listOf(
            object : CachedProjectStub {
              override val path = "/root/IdeaProjects/amazing-project"
            },
            object : CachedProjectStub {
              override val path = "/root/IdeaProjects/former-amazing-project"
              // This entry is flagged as deleted, so the list holds both a live project and a
              // deleted one.
              override val deleted : Boolean = true
            }

          )))
      }
    }
  }

  override fun setVisible(environmentVisibilityState: EnvironmentVisibilityState) {
  }

  override fun onDelete() {
  }

  internal fun runAgent(): Process {
    // Relative to the working directory, this resolves to ../../cli/build/libs/cli-fat.jar, so the
    // agent only starts when launched from the matching folder.
    val jarLocation = "..".toPath().resolve("..").resolve("cli").resolve("build").resolve("libs").resolve("cli-fat.jar")
    val process = ProcessBuilder("java", "-jar", jarLocation.normalized().toString(), "agent", "--direct", "--skip-locking").start()
    // Reading stderr in the scope keeps the pipe drained; the reader stops at end of stream or
    // when the scope is cancelled.
    scope.launch {
      process.errorReader().run {
        while (isActive) {
          // true once stderr has reached its end
          val finished = runInterruptible {
            // A null line means stderr is closed, which ends the loop.
            val line = readLine() ?: return@runInterruptible true
            if (line.isNotBlank()) Logger.warn("Dummy env '${id}' agent stderr: $line")
            false
          }
          if (finished) break
        }
      }
    }

    // Runs asynchronously after exit; the returned future is not used.
    process.onExit().thenApply {
      // Exit codes 0, 1 and 2 get fixed messages, and any other code is logged with its value.
      when (val rc = it.exitValue()) {
        0 -> Logger.info("The process has finished successfully.")
        1 -> Logger.error("Toolbox Agent failed to start. Kill other agents first.")
        2 -> Logger.error("Toolbox Agent failed to start due to some exception. Check logs")
        else -> Logger.error("Toolbox Agent failed to start. Return code=$rc")
      }
    }

    return process
  }
}
