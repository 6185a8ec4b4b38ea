package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.auth.OAuthToken
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount
import com.jetbrains.toolbox.network.DownloadResult

/**
 * Performs an authenticated request to [url] of the account's instance via [block],
 * refreshing the token and retrying once on a 401 response
 * @return [ByteArray] response payload
 */
internal suspend fun SpaceportActions.fetchData(
  account: SpaceportAccount,
  url: String,
  block: suspend (OAuthToken, resolvedUrl: String) -> Pair<DownloadResult, ByteArray>
): ByteArray {
  // The path is appended as is, so instance "a" and url "/b" give "a/b".
  val resolvedUrl = "${account.instanceUrl}$url"
  logger.trace { "Fetching data by url: $resolvedUrl" }
  // The first attempt passes false; only the retry passes true to refresh the token.
  var (result, data) = withToken(account, false) { token -> block(token, resolvedUrl) }
  // Only a 401 leads to a retry, and only once. The retry's result replaces the first whatever it
  // is.
  if (result is DownloadResult.Failed && result.code == 401) {
    logger.debug("Failed to fetch data by url: $resolvedUrl - response status ${result.code} - ${result.error}, trying to refresh token and retry")
    // access token is expired. Refresh and retry
    val refreshedResult = withToken(account, true) { refreshedToken -> block(refreshedToken, resolvedUrl) }
    result = refreshedResult.first
    data = refreshedResult.second
  }
  if (result is DownloadResult.Failed) {
    errorResult("Failed to fetch data by url - $resolvedUrl, response status ${result.code} - ${result.error}")
  }
  if (result is DownloadResult.NotConnected) {
    errorResult("Could not connect to $resolvedUrl, ${result.error}")
  }
  return data
}
