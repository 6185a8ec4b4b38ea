/*
 * Keeps, for each dev environment, a map from remote tool channel to the client connection handle
 * registered for it, and drops entries when their lifetimes end. create returns one association
 * per environment id and removes it once that environment scope's job completes.
 * registerConnectionForTool stores a handle and launches a coroutine in the environment scope that
 * removes it after the handle closes.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandle
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Function
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * Tracks JB client connection handles registered for tool channels, per dev environment
 */
class ToolToConnectionAssociationManager {
  class ToolToConnectionAssociation(private val environmentScope: CoroutineScope) {
    private val innerMap = ConcurrentHashMap<RemoteChannelId, JBClientConnectionHandle>()

    fun getConnectionForTool(channelId: RemoteChannelId): JBClientConnectionHandle? {
      return innerMap[channelId]
    }

    fun registerConnectionForTool(channelId: RemoteChannelId, jbClientConnectionHandle: JBClientConnectionHandle) {
      innerMap[channelId] = jbClientConnectionHandle
      environmentScope.launch {
        try {
          jbClientConnectionHandle.awaitClose()
        }
        finally {
          // The two-argument remove deletes the entry only if the channel still maps to this
          // handle, so a newer handle registered for the same channel is kept.
          innerMap.remove(channelId, jbClientConnectionHandle)
        }
      }
    }
  }

  private val map = ConcurrentHashMap<DevEnvironmentId, ToolToConnectionAssociation>()

  fun create(devEnvironmentId: DevEnvironmentId, environmentScope: CoroutineScope): ToolToConnectionAssociation {
    return map.computeIfAbsent(devEnvironmentId, Function {
      val coroutineAssociation = ToolToConnectionAssociation(environmentScope)
      environmentScope.coroutineContext.job.invokeOnCompletion {
        map.remove(devEnvironmentId)
      }
      coroutineAssociation
    })
  }
}
