/*
 * Reports whether sessionId is a key of the authentication session map; null never matches.
 */
package com.jetbrains.toolbox.gateway.ssh

private suspend fun requestInputSessionContains(authSessions: Map<String, SshAuthenticationManager.AuthenticationSession>, sessionId: String?): Boolean =
    authSessions.contains(sessionId)
