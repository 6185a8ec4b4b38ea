/*
 * Holds storage byte counts with an optional low-resource warning message.
 */
package com.jetbrains.toolbox.viewmodel.settings

import org.tinylog.kotlin.Logger

data class StorageInfo(
  val availableBytes: Long,
  val totalBytes: Long,
  val lowResourceWarning: String?
) {
  init {
    // This check only logs, so the object is still built when available exceeds total.
    if (availableBytes > totalBytes) {
      Logger.error { "availableByte=$availableBytes should be less than totalByte=$totalBytes" }
    }
  }
}
