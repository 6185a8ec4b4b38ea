/*
 * Suspending ways to join a session: by URI, or by URL, authorization and session id.
 */
package com.jetbrains.toolbox.jbclient

import java.net.URI

interface CodeWithMeJoinService {
    suspend fun join(uri: URI)

    suspend fun joinCwme(baseUrl: String, authorization: String, sessionId: String)
}
