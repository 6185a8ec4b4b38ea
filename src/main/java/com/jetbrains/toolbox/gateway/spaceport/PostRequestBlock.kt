/*
 * Sends a JSON body as an authenticated POST through the coroutine context's session and returns
 * the status and raw payload unchecked.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.auth.OAuthToken
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.getSession
import kotlinx.serialization.json.JsonObject
import kotlin.coroutines.coroutineContext

/**
 * Body comes first so a caller can bind it and hand the token and URL parameters to fetchData as
 * its block.
 */
internal suspend fun postRequestBlock(
    body: JsonObject,
    token: OAuthToken,
    resolvedUrl: String
): Pair<DownloadResult, ByteArray> {
    val downloader = coroutineContext.getSession()
    return downloader.post(
        resolvedUrl,
        body,
        mapOf("Authorization" to token.authorizationHeader)
    )
}
