/*
 * Builds a `JavaPluginApiEnvironmentWrapper` around a minimal `RemoteProviderEnvironment` and a
 * connection factory that always returns the same connection proxy. Emitting true on the
 * environment's `connectionRequest` must make the wrapper await the connection's result. Because
 * that result is a lazy `async`, awaiting it is what completes `started`. Every other dependency
 * is an interface proxy answering null. The diagnostics factory is an instance made without a
 * constructor.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.remoteDev.EnvironmentVisibilityState
import com.jetbrains.toolbox.api.remoteDev.RemoteProviderEnvironment
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.gateway.pluginImpl.ClientProgressAggregator
import com.jetbrains.toolbox.gateway.ssh.SshDiagnosticInfoCollectorFactory
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.ssh.SshPasswordStore
import com.jetbrains.toolbox.gateway.wrapper.ConnectionResult
import com.jetbrains.toolbox.gateway.wrapper.EnvironmentConnection
import com.jetbrains.toolbox.gateway.wrapper.EnvironmentConnectionFactory
import com.jetbrains.toolbox.gateway.wrapper.JavaPluginApiEnvironmentWrapper
import java.lang.reflect.Proxy
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test

/** An environment that asks to be connected (an SSH one does right after it is added) gets its connection started. */
class EnvironmentConnectTest {
  /**
   * `hashCode` is answered 0 because it returns a primitive `Int`, which a null answer cannot
   * supply. Every other method defaults to null.
   */
  private inline fun <reified T> fake(noinline answer: (String) -> Any? = { null }): T =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, _ -> if (m.name == "hashCode") 0 else answer(m.name) } as T

  @Test
  fun `a connect request starts the connection`() = runBlocking {
    // A `SupervisorJob` keeps one failing child from cancelling the wrapper's other coroutines in
    // the same scope.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val started = CompletableDeferred<Unit>()
    // Each `getResult` call creates a new lazy `Deferred`. Completing `started` shows that one of
    // them was awaited, and `awaitCancellation` then holds it until the scope is cancelled.
    val connection = fake<EnvironmentConnection> { name ->
      // The deploy runs in the lazy result, so the connection only starts once someone awaits it.
      if (name == "getResult") scope.async<ConnectionResult>(start = CoroutineStart.LAZY) { started.complete(Unit); awaitCancellation() } else null
    }
    // The factory ignores all its arguments and returns the one recorded connection.
    val factory = object : EnvironmentConnectionFactory {
      override fun create(devEnvironment: DevEnvironment, devEnvironmentFeatures: List<DevEnvironmentFeature>, contentsView: EnvironmentContentsView,
        agentState: MutableStateFlow<AgentState>, descriptionState: MutableStateFlow<EnvironmentDescription>, deployTarget: DeploymentTarget,
        redeploy: Boolean, environmentScope: CoroutineScope) = connection
    }
    // The environment starts Active with no description and no actions; only its
    // `connectionRequest` flow is used.
    val environment = object : RemoteProviderEnvironment("box") {
      override val state = MutableStateFlow<RemoteEnvironmentState>(StandardRemoteEnvironmentState.Active)
      override val description = MutableStateFlow<EnvironmentDescription?>(null)
      override val actionsList = MutableStateFlow<List<ActionDescription>>(emptyList())
      override suspend fun getContentsView(): EnvironmentContentsView = fake()
      override fun setVisible(visibilityState: EnvironmentVisibilityState) {}
    }
    // `Unsafe.allocateInstance` creates the `SshDiagnosticInfoCollectorFactory` without running
    // any constructor, so none of its own dependencies are needed.
    JavaPluginApiEnvironmentWrapper("ssh", scope, environment, factory, "ssh", emptyList(), fake(), SshPasswordStore(fake()), fake(), fake(),
      ClientProgressAggregator(), fake(), fake(), ToolToConnectionAssociationManager(), emptyList(),
      sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }
        .let { (it.get(null) as sun.misc.Unsafe).allocateInstance(SshDiagnosticInfoCollectorFactory::class.java) as SshDiagnosticInfoCollectorFactory })

    // `emit` suspends until the value is handed to the flow, and the wrapper reacts by starting
    // the connection.
    environment.connectionRequest.emit(true)
    withTimeout(10.seconds) { started.await() }
    // Cancelling the scope ends the awaiting result and the wrapper's coroutines.
    scope.cancel()
  }
}
