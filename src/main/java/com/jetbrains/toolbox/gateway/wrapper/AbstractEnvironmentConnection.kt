/*
 * Runs one connection attempt to a remote environment and publishes its progress into shared agent
 * and description state flows. The lazy result runs connectImpl in a child scope and races it
 * against manual cancellation. Any outcome other than Success cancels that scope. On Success it
 * watches the returned connection scope, and five seconds after that scope ends it fires the
 * emergency exit and cancels connectionJob. awaitConnectionTermination returns once either of
 * those finishes.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.common.nonFatalOrThrow
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.i18n.notr
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import org.tinylog.kotlin.Logger

/**
 * This class controls the connection to a remote environment and holds its state.
 */
abstract class AbstractEnvironmentConnection(
  protected val devEnvironment: DevEnvironment,
  private val agentState: MutableStateFlow<AgentState>,
  private val descriptionState: MutableStateFlow<EnvironmentDescription>,
  outerScope: CoroutineScope
) : EnvironmentConnection {
  protected val devEnvironmentId: DevEnvironmentId = devEnvironment.id
  /**
   * This is a child of the outer scope's job, so cancelling the outer scope also tears down the
   * connection, but cancelling the connection leaves the outer scope running.
   */
  final override val connectionJob: CompletableJob = Job(outerScope.coroutineContext.job)
  /**
   * Failures in coroutines launched in scope are only logged here instead of reaching the outer
   * scope's handler.
   */
  private val exceptionInterceptor: CoroutineExceptionHandler =
    object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
      override fun handleException(context: CoroutineContext, exception: Throwable) {
        Logger.warn(exception, "Environment ${devEnvironmentId.environmentId} connection received exception")
      }
    }
  protected val coroutineContext: CoroutineContext =
    outerScope.coroutineContext + connectionJob + exceptionInterceptor
  /**
   * The job of this scope is connectionJob, so scope.cancel() cancels connectionJob too.
   */
  protected val scope: CoroutineScope = CoroutineScope(coroutineContext)
  /**
   * Only cancel() completes this.
   */
  private val manualCancellation = CompletableDeferred<Unit>()
  /**
   * As a child of connectionJob, this is cancelled together with that job.
   */
  protected val emergencyExit: CompletableDeferred<Unit> = CompletableDeferred(parent = connectionJob)

  /**
   * Because start is LAZY, nothing connects until result is awaited or started.
   */
  override val result: Deferred<ConnectionResult> = outerScope.async(start = CoroutineStart.LAZY) {
    val connectionDeferred = scope.async {
      connect()
    }

    // Whichever finishes first wins. If cancel() came first, the result is UserCancelled even
    // while connect() is still running.
    val res = select {
      manualCancellation.onAwait { ConnectionResult.UserCancelled }
      connectionDeferred.onAwait { it }
    }

    // Unless the connection succeeded we cancel the connection scope
    if (res !is ConnectionResult.Success) {
      scope.cancel()
    }

    if (res is ConnectionResult.Success) {
      // Once the connection scope ends, wait a grace period and then use the emergency exit
      outerScope.launch {
        try {
          val job = res.rawInterfaces.connectionScope.coroutineContext.job
          job.join()
          delay(5.seconds)
        } finally {
          // complete returns true only for the first completion, so the log and the cancel run at
          // most once. Being in finally, they also run if this watcher is cancelled.
          if (emergencyExit.complete(Unit)) {
            Logger.error("Used emergency exit in connection in environment: $devEnvironmentId")

            connectionJob.cancel()
          }
        }

      }
    }

    res
  }


  override fun cancelledManually(): Boolean = manualCancellation.isCompleted

  override fun cancel() {
    manualCancellation.complete(Unit)
    scope.cancel()
  }

  final override suspend fun awaitConnectionTermination() {
    select<Unit> {
      connectionJob.onJoin { }
      emergencyExit.onJoin { }
    }
  }

  suspend fun connect(): ConnectionResult {
    try {
      agentState.value = StandardAgentState.Connecting
      val connectionResult = connectImpl()
      agentState.value = StandardAgentState.Connected
      // We clean the error once we are connected
      descriptionState.value = EnvironmentDescription.General(notr(""))

      return connectionResult
    } catch (e: Throwable) {
      // The error passed on by nonFatalOrThrow is shown in the UI and reported as Fatal.
      val error = e.nonFatalOrThrow()
      agentState.value = StandardAgentState.Error
      descriptionState.value = EnvironmentDescription.Error(error)
      Logger.error(error, "Exception during deployment in environment: $devEnvironmentId, error will be shown in UI")

      return ConnectionResult.Fatal
    }
  }

  /**
   * Subclasses do the actual connecting. connect sets the agent state around this call and turns
   * any throwable it raises into an Error state.
   */
  abstract suspend fun connectImpl(): ConnectionResult

}
