/*
 * Hooks run around each ssh run of an OpenSshConnection. Before a run, a log file is created for
 * it, exposed to the askpass helper and recorded under the run id. After the run, that id's auth
 * session is closed and the log is read. Both hooks return early when the connection uses a custom
 * askpass.
 */
package com.jetbrains.toolbox.gateway.ssh.openssh

import com.jetbrains.toolbox.openssh.AfterSshListener
import com.jetbrains.toolbox.openssh.BeforeSshListener
import com.jetbrains.toolbox.openssh.SshContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.Path

private class OpenSshConnectionSshListener(private val connection: OpenSshConnection) : AfterSshListener, BeforeSshListener {
  /**
   * Guards the read-modify-write below so that concurrent runs don't drop each other's entries.
   */
  val mutex = Mutex()
  val logFiles = MutableStateFlow(mapOf<String, Path>())

  override suspend fun beforeSsh(context: SshContext) {
    if (connection.customAskpass()) return
    val logFile = connection.createAskpassLogFile(connection.devEnvironmentId, context.id)
    // Tells the askpass helper where to write its log for this ssh run
    context.environment += Pair("TB_ASKPASS_LOG", logFile.toString())
    mutex.withLock {
      logFiles.value = logFiles.value + Pair(context.id, logFile)
    }
  }

  override suspend fun afterSsh(context: SshContext) {
    if (connection.customAskpass()) return

    // getValue throws if beforeSsh recorded nothing for this id.
    val logFile = logFiles.value.getValue(context.id)
    connection.authenticationManager.closeSession(context.id)
    connection.readLogFile(logFile)
  }
}
