package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.i18n.notr
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Handles changes of whether the environment should stay alive and whether it is reachable.
 * While both hold, the function keeps (re)connecting: it starts a connection, waits for its
 * result, and on success stores the raw interfaces, sets the forced deployment target from the
 * environment's OS type, launches a watcher for the result in the environment's scope and waits
 * until the connection terminates. Failed attempts are retried with a growing delay, unless the
 * connection was cancelled manually or a redeploy was requested. Otherwise the connection is
 * terminated and the agent is marked as disconnected.
 */
context(JavaPluginApiEnvironmentWrapper)
internal suspend fun handleConnectionState(states: Pair<Boolean, Boolean>) {
  val (shouldStayAlive, isReachable) = states
  Logger.info { "${name.value} changed: should stay alive set to $shouldStayAlive" }

  if (!shouldStayAlive || !isReachable) {
    // Cancel active connection and reset states
    terminateConnection()
    agentState.value = StandardAgentState.Disconnected
    agentDescriptionState.value = EnvironmentDescription.General(notr(""))
    return
  }

  var retries = 0
  // This loop never returns normally; it ends only through cancellation or a thrown exception.
  while (true) {
    // The delay grows linearly: the first attempt waits zero seconds, and after two failures in a
    // row the wait is 60 seconds.
    delay((30 * retries).seconds)

    Logger.info("Connecting to environment $id")
    // Reads and clears the redeploy flag in one step, so each request drives at most one attempt.
    val redeploy = redeployFlow.getAndUpdate { false }

    val connection = startConnection(redeploy)

    // Cancellation is rethrown; any other failure is treated as fatal
    val attempt = try {
      Result.success(connection.result.await())
    } catch (e: CancellationException) {
      throw e
    } catch (e: Throwable) {
      Result.failure<ConnectionResult>(e)
    }

    when (val result = attempt.getOrElse {
      Logger.warn(it, "Exception during deployment")
      ConnectionResult.Fatal
    }) {
      is ConnectionResult.Failure -> {
        // After a manual cancellation or a redeploy request, retry without delay
        val resetDelay = connection.cancelledManually() || result is ConnectionResult.Redeploy
        retries = if (resetDelay) 0 else retries + 1
        // Sets the flag so the next attempt redeploys, and clears it after any other failure.
        redeployFlow.value = result is ConnectionResult.Redeploy
        continue
      }

      is ConnectionResult.Success -> {
        Logger.info("Successfully connected to environment $id")

        rawInterfacesState.value = result.rawInterfaces
        val service = result.rawInterfaces.settingsService
        val envInfo = service.getEnvironmentInfo()
        val currentDeployment = envInfo.os.type.toDeploymentTarget()

        forcedDeploymentTarget.value = currentDeployment
        environmentScope.launch { watchConnectionResult(result) }

        // Wait for the connection to terminate
        connection.awaitConnectionTermination()
        // Clears the interfaces once the connection ends, and resets the count so the next attempt
        // starts without delay.
        rawInterfacesState.value = null
        retries = 0
      }
    }
  }
}
