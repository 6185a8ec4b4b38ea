/*
 * Tracks JBClient connection handles in a concurrent map keyed by uid. Creating a handle registers
 * it and launches a coroutine that blocks app restarts until the handle's awaitClose returns, then
 * re-enables restarts and drops the uid from the map. Lookups go either by uid or by the "fp"
 * value parsed from each handle's current join link fragment.
 */
package com.jetbrains.toolbox.jbclient.clientLink

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.common.extensions.parseFragment
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.jbclient.JBClientManager
import com.jetbrains.toolbox.jbclient.JBClientManagerImpl
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okio.Path

class JBClientConnectionHandleManagerImpl(
  private val clientManager: JBClientManager,
  private val clock: TimeSource,
  private val processRunner: ProcessRunner,
  private val logPath: Path,
  internal val appRestartInhibitor: AppRestartInhibitor,
  private val coroutineScope: CoroutineScope
) : JBClientConnectionHandleManager {

  private val knownClients = ConcurrentHashMap<String, JBClientConnectionHandle>()

  override fun createConnectionHandle(info: JBClientCreationInfo): JBClientConnectionHandle {
    // Builds older than the process-per-connection version are rejected; require throws
    // IllegalArgumentException.
    require(info.version.build >= JBClientManagerImpl.ClientVersionWithProcessPerConnectionSupport)

    val clientHandle: JBClientConnectionHandle = JBClientConnectionHandleImpl(
      info.uid,
      info.localAgentConnectionUri,
      info.backendConnectionUri,
      info.version,
      clientManager,
      coroutineScope,
      TIMEOUT,
      clock,
      processRunner,
      logPath
    )

    // A second handle with the same uid replaces the first in the map.
    registerClientHandle(info.uid, clientHandle)

    return clientHandle
  }

  override fun findConnectionByFingerprint(fingerprint: String?): JBClientConnectionHandle? {
    if (fingerprint == null) return null

    // Linear scan that returns the first handle whose "fp" matches, or null if none does.
    for (clientHandle in knownClients) {
      if (clientHandle.value.currentJoinLink.parseFragment()["fp"] == fingerprint) {
        return clientHandle.value

      }
    }

    return null
  }

  private fun registerClientHandle(uid: String, handle: JBClientConnectionHandle) {
    knownClients[uid] = handle

    coroutineScope.launch {
      val owner = AppRestartInhibitor.BlockOwner.ActiveConnection(handle)
      // The finally block also runs on cancellation or failure, so restart is always re-enabled
      // and the entry removed.
      try {
        appRestartInhibitor.preventRestart(owner)
        handle.awaitClose()
      } finally {
        appRestartInhibitor.enableRestart(owner)
        unregisterClientHandle(uid)
      }
    }
  }

  internal fun unregisterClientHandle(uid: String) {
    knownClients.remove(uid)
  }

  override fun getConnectionHandle(uid: String?): JBClientConnectionHandle? {
    if (uid == null) return null
    return knownClients[uid]
  }

  companion object {
    private val TIMEOUT: Duration = 30.toDuration(DurationUnit.SECONDS)
  }
}
