/*
 * Files a problem report for a dev environment. It collects Toolbox logs, asks the actions for an
 * upload endpoint, PUTs the log file there, and then opens a prefilled new-issue page whose
 * description links to the log pages. If log collection, the account lookup or the endpoint
 * request fails, the upload is skipped and the page opens with no report id. If only the upload
 * fails, it is logged and the page still gets the endpoint's report id.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import com.jetbrains.toolbox.api.remoteDev.logs.LogCollector
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount
import com.jetbrains.toolbox.network.await
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

class CodeCanvasReporter(
  private val account: StateFlow<SpaceportAccount?>,
  private val logsCollector: LogCollector,
  private val actions: SpaceportActions,
  private val desktopManager: LocalDesktopManager,
  private val logger: Logger,
) {

  private fun getTimestamp(): String {
    val format = "dd.MM.yyyy HH:mm:ss"
    val timezone = System.getProperty("user.timezone")
    val df = SimpleDateFormat(format)
    df.timeZone = TimeZone.getTimeZone(timezone)
    return df.format(Date())
  }

  suspend fun reportProblem(devEnvId: String) {
    val toolboxLogs = try {
      logsCollector.collect(devEnvId)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Throwable) {
      logger.warn(e) { "Toolbox logs won't be uploaded ($devEnvId): logs collector failed" }
      null
    }
    val space = account.value
    if (space == null) {
      logger.warn("Toolbox logs won't be uploaded ($devEnvId): SpaceportAccount is null")
    }
    // Either missing piece falls back to the page without a report id. When the account is null,
    // launchBrowser returns without opening anything.
    if (toolboxLogs == null || space == null) {
      launchBrowser(devEnvId, null)
      return
    }
    val troubleshootingEndpointResult = actions.getTroubleshootingEndpoint(space, devEnvId)
    val uploadEndpoint = troubleshootingEndpointResult.onFailure {
      logger.warn(it) { "Toolbox logs won't be uploaded ($devEnvId): failed to get troubleshooting endpoint" }
    }.getOrNull() ?: run {
      launchBrowser(devEnvId, null)
      return
    }

    // Failures while building or sending the request are caught and logged. Execution then reaches
    // launchBrowser with the report id even though the upload did not succeed.
    try {
      val client = OkHttpClient.Builder().build()
      val fileBody = toolboxLogs.toFile().asRequestBody("application/octet-stream".toMediaType())
      val request = Request.Builder()
        .url(uploadEndpoint.uploadUrl)
        .put(fileBody)
        .apply {
          uploadEndpoint.headers.forEach { (name, value) ->
            addHeader(name, value)
          }
        }
        .build()
      // The call runs on the IO dispatcher, and use closes the response once its status is
      // checked. A non-successful status is only logged.
      withContext(Dispatchers.IO) {
        client.newCall(request).await().use { response ->
          if (!response.isSuccessful) {
            logger.warn("Failed to upload Toolbox logs ($devEnvId): [${response.code}]: ${response.message}")
          }
        }
      }
    } catch (e: Exception) {
      logger.warn(e) { "Error uploading Toolbox logs ($devEnvId)" }
    }
    launchBrowser(devEnvId, uploadEndpoint.reportId)
  }

  private fun launchBrowser(envId: String, reportId: String?) {
    // The account is read again here, so a null account means no page is opened.
    val account = account.value ?: return
    val spaceportUrl = account.instanceUrl
    val timestamp = getTimestamp()
    // With a null reportId, both troubleshooting links are null. The body then shows "not
    // available" for client logs and uses the plain IDE logs URL for host logs.
    val spaceportToolboxTroubleshootUrl = reportId?.let { CodeCanvasUrls.clientTroubleshootLogs(spaceportUrl, it, envId) }
    val spaceportIdeTroubleshootUrl = reportId?.let { CodeCanvasUrls.hostTroubleshootLogs(spaceportUrl, it, envId) }
    val spaceportIdeLogsUrl = CodeCanvasUrls.ideLogs(spaceportUrl, envId)
    val spaceportContainerLogsUrl = CodeCanvasUrls.containerLogs(spaceportUrl, envId)
    val spaceportDevEnvUrl = CodeCanvasUrls.devEnvironment(spaceportUrl, envId)
    val toolboxBuild = Build.applicationFullNameVersion
    val os = OS.nameAndVersion
    val arch = OS.cpuArch
    val body = """
      Date and time: $timestamp
      CodeCanvas stack url: $spaceportUrl
      Dev environment: $spaceportDevEnvUrl
      Toolbox build: $toolboxBuild, $os, $arch
      Client and Toolbox logs: ${spaceportToolboxTroubleshootUrl ?: "not available"}
      Dev environment host logs: ${spaceportIdeTroubleshootUrl ?: spaceportIdeLogsUrl}
      Container logs: $spaceportContainerLogsUrl
    """.trimIndent()
    val title = "Report for dev environment $envId from Toolbox"
    val url = youtrackUrl(title, body)
    desktopManager.openUrl(url)
  }

  /**
   * Each query value is URL-encoded as UTF-8, so spaces and newlines in the multi-line body
   * survive in the link.
   */
  private fun youtrackUrl(title: String, body: String): URL {
    val url = "https://youtrack.jetbrains.com/newIssue"
    val sb = StringBuilder()
    sb.append(url)
    sb.append("?project=").append(URLEncoder.encode("RDO", StandardCharsets.UTF_8))
    sb.append("&description=").append(URLEncoder.encode(body, StandardCharsets.UTF_8))
    sb.append("&summary=").append(URLEncoder.encode(title, StandardCharsets.UTF_8))
    sb.append("&c=").append(URLEncoder.encode("Type Report", StandardCharsets.UTF_8))
    return URI(sb.toString()).toURL()
  }
}
