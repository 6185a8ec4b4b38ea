/*
 * Runs each wrapped collector in list order on the same logs folder; a failure in one is logged
 * and the loop moves on to the next.
 */
package com.jetbrains.toolbox.gateway.pluginImpl

import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import java.nio.file.Path
import java.util.concurrent.CancellationException
import org.tinylog.kotlin.Logger

class CompositeDiagnosticInfoCollectorImpl(
  private val collectors: List<DiagnosticInfoCollector>
) : DiagnosticInfoCollector {

  override suspend fun collectAdditionalDiagnostics(logsRootFolder: Path) {
    for (collector in collectors) {
      try {
        collector.collectAdditionalDiagnostics(logsRootFolder)
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (t: Throwable) {
        Logger.warn(t, "Failed to collect additional diagnostics from collector: ${collector::class.java.simpleName}")
      }
    }
  }
}
