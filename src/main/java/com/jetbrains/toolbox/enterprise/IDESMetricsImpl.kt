/*
 * Times suspend blocks and reports the durations as HTTP POSTs to the configured enterprise
 * server. measureDuration times a block, logParams builds an event URL from the result, and a
 * bounded channel hands URLs to the coroutine launched in init, which posts them one at a time.
 * Reporting only happens while the configured server URL belongs to a fixed domain.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.extensions.belongsToDomain
import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.network.BasicDownloadManager

import java.net.URI
import java.net.URLEncoder

import kotlin.time.TimeSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

class IDESMetricsImpl(
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val downloadManager: BasicDownloadManager,
  coroutineScope: CoroutineScope,
): IDESMetrics {
  companion object {
    private val defaultParams = mapOf(
      "kind" to "TBXIDES",
      "v" to "1",
    )
  }

  /**
   * With capacity 10 and DROP_LATEST, send never suspends: once 10 URLs are queued, a new one is
   * dropped and logged here.
   */
  val channel = Channel<String>(
    capacity = 10,
    onBufferOverflow = BufferOverflow.DROP_LATEST,
    onUndeliveredElement = {
      Logger.warn("Channel overflow when logging metric, dropping: $it")
    }
  )

  /**
   * A missing server URL or one that fails to parse maps to false, so timing is skipped.
   */
  private val shouldReportStats = enterpriseConfigManager.config.mapState { config ->
    val tbeServerUrl = config?.machineConfig?.tbeServerUrl ?: return@mapState false
    try {
      URI(tbeServerUrl).belongsToDomain("telemetry.example")
    }
    catch (e: Exception) {
      Logger.warn(e) { "Failed to parse tbeServerUrl" }
      false
    }
  }

  init {
    val loggerJob = coroutineScope.launch {
      // Each POST failure is caught per URL, so one bad request does not end the collector.
      channel.receiveAsFlow().collect { url ->
        try {
          Logger.debug { "Sending IDES metric: $url" }
          downloadManager.createSession().post(url, emptyMap(), emptyMap(), true)
        }
        catch (ex: Exception) {
          Logger.warn(ex) { "Failed to log metric: $url" }
        }
      }
    }

    loggerJob.invokeOnCompletion { throwable ->
      if (throwable != null) {
        Logger.error(throwable, message = "Failed to log metrics")
      }
      else {
        Logger.info("Logging metrics finished")
      }
    }
  }

  override suspend fun <T> measureDuration(id: String, block: suspend () -> T): T {
    // Not reporting: the block still runs, just unmeasured.
    if (!shouldReportStats.value) {
      return block()
    }

    val mark = TimeSource.Monotonic.markNow()
    val result = block()
    val duration = mark.elapsedNow()

    // Logging failures are swallowed so the block's result is still returned.
    try {
      logParams(
        mapOf(
          "id" to id,
          "duration" to duration.inWholeMilliseconds.toString(),
        )
      )
    }
    catch (e: Exception) {
      Logger.error(e) { "Failed to log metric from $id" }
    }

    return result
  }

  private suspend fun logParams(params: Map<String, String>) {
    // Any null link in the config chain means nothing is sent.
    val config = enterpriseConfigManager.config.value ?: return
    val machineConfig = config.machineConfig ?: return
    val serverUrl = machineConfig.tbeServerUrl ?: return

    Logger.info("Logging IDES metric: $params")

    // Caller params are added after the defaults, so they override a clashing key. For example, id
    // "a b" and duration 42 encode to kind=TBXIDES&v=1&id=a+b&duration=42.
    val paramsEncoded = (defaultParams + params).map {
      "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
    }.joinToString("&")

    val event = "$serverUrl/api/analytics/event-logs?$paramsEncoded"

    channel.send(event)
  }
}
