/*
 * Holds an IntelliJ tool counterpart, a join URI and an optional token.
 */
package com.jetbrains.toolbox.jbclient.model

import com.jetbrains.toolbox.gateway.ToolCounterpart
import java.net.URI

internal class ClientJoinData(
  val version: ToolCounterpart.IntelliJToolCounterpart,
  val joinLink: URI,
  val token: String?,
)
