/*
 * Issues an authenticated GET through the coroutine context's session; status checks and the
 * token-refresh retry are left to fetchData.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.auth.OAuthToken
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.getSession
import kotlin.coroutines.coroutineContext

internal suspend fun getRequestBlock(
    token: OAuthToken,
    resolvedUrl: String
): Pair<DownloadResult, ByteArray> {
    val downloader = coroutineContext.getSession()
    // Unlike the delete and post helpers, the token goes in as a bare header value rather than an
    // Authorization map.
    return downloader.getAsync(
        resolvedUrl,
        -1L,
        null,
        token.authorizationHeader
    )
}
