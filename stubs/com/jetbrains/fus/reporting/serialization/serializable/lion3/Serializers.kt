// Stand-in for com.jetbrains.fus.reporting.serialization.serializable.lion3 (not served by any registry here).
package com.jetbrains.fus.reporting.serialization.serializable.lion3

import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReport
import kotlinx.serialization.KSerializer

object LogEventSerializer : KSerializer<LogEvent> by LogEvent.serializer()

object ValidatedFusReportSerializer : KSerializer<ValidatedFusReport> by ValidatedFusReport.serializer()
