/*
 * Fetches the lowest app build the enterprise server still supports, returning null whenever it
 * can't be determined. It builds a GET to the configured server's version endpoint and sends it on
 * a new download session's HTTP client.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.await
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import org.tinylog.kotlin.Logger

class EnterpriseToolboxSupportedVersionProvider(
    private val downloadManager: DownloadManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
) {
  suspend fun getMinimumSupportedVersion(): BuildNumber? {
    // With no enterprise or machine config, null is returned before any request is made.
    val enterpriseConfig = enterpriseConfigManager.config.value ?: return null
    val config = enterpriseConfig.machineConfig ?: return null
    return try {
      val request = Request.Builder().get()
        .url(config.tbeServerUrl + "/api/toolbox/version")
        .header("User-Agent", Build.userAgent)
        .build()

      downloadManager.createSession().run {
        httpClient.newCall(request).await().use {
          if (!it.isSuccessful) {
            // A non-2xx status yields null without logging.
            return null
          }
          // A missing body, non-object JSON or absent key throws, and the catch below turns that
          // into null.
          val resObj = Json.parseToJsonElement(it.body!!.use { it.charStream().readText() }) as JsonObject
          return BuildNumber((resObj["minSupportedVersion"]!!).jsonPrimitive.content)
        }
      }
    }
    catch (t: Throwable) {
      // If the coroutine was cancelled, this rethrows, so cancellation is neither logged nor
      // swallowed.
      currentCoroutineContext().ensureActive()
      Logger.warn(t, "Failed to check minimum supported version of the app on server ${config.tbeServerUrl}")
      null
    }
  }

}
