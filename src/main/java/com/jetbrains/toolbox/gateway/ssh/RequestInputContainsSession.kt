/*
 * Reports whether sessionId is in the closed cancellation list; null never matches.
 */
package com.jetbrains.toolbox.gateway.ssh

private suspend fun requestInputContainsSession(closedRequestInputCancellationSessions: List<String>, sessionId: String?): Boolean =
    closedRequestInputCancellationSessions.contains(sessionId)
