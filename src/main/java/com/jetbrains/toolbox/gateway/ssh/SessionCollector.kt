/*
 * Watches the dialog visibility of open sessions for one environment, running the handler whenever
 * a dialog becomes visible.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import kotlinx.coroutines.flow.collectLatest

private suspend fun collectSessions(
    sessions: Map<String, SshAuthenticationManager.AuthenticationSession>,
    id: DevEnvironmentId,
    handler: suspend () -> Unit
) {
    // collectLatest suspends until a flow completes, so matching sessions are watched one after
    // another.
    sessions.filter { it.value.id == id && !it.value.isClosed }
        .forEach { session ->
            session.value.dialogVisible.collectLatest { visible ->
                dialogVisibilityCollector(visible, handler)
            }
        }
}
