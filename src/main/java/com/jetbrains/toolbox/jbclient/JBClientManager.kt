/*
 * Declares the contract for launching a JetBrains client for an IntelliJ-based counterpart at a
 * URI. Progress is reported as a state flow of launch stages.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.tools.model.ChannelId
import java.net.URI
import kotlinx.coroutines.flow.StateFlow
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

interface JBClientManager {
  /**
   * Returns the channel and a flow of launch stages; timeout defaults to five minutes.
   */
  suspend fun launch(
    counterpart: ToolCounterpart.IntelliJToolCounterpart,
    uri: URI,
    authToken: String? = null,
    installIfMissing: Boolean = true,
    timeout: Duration = 5.minutes,
    onComplete: (() -> Unit)? = null
  ): Pair<ChannelId?, StateFlow<JBClientLaunchStage>>

  /**
   * Stages a launch passes through. Finished carries a Boolean result.
   */
  sealed interface JBClientLaunchStage {
    data object Starting : JBClientLaunchStage
    data object Downloading : JBClientLaunchStage
    data class Finished(val result: Boolean) : JBClientLaunchStage
  }

}
