/*
 * Issues an authenticated DELETE through the session taken from the coroutine context and returns
 * the status and raw body without checking them.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.auth.OAuthToken
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.getSession
import kotlin.coroutines.coroutineContext

/**
 * Query comes first so a caller can bind it and pass the remaining two parameters to fetchData as
 * its block.
 */
internal suspend fun deleteRequestBlock(
    query: Map<String, String>,
    token: OAuthToken,
    resolvedUrl: String
): Pair<DownloadResult, ByteArray> {
    val downloader = coroutineContext.getSession()
    return downloader.delete(
        resolvedUrl,
        query,
        mapOf("Authorization" to token.authorizationHeader)
    )
}
