/*
 * Robot check states, serializable so the check entity can store them.
 */
package com.jetbrains.toolbox.patronus.entity

import kotlinx.serialization.Serializable

@Serializable
enum class PatronusRobotCheckEntityStatus {
  QUEUED,
  RUNNING,
  FAILURE,
  SUCCESS,
  CANCELED,
  SKIPPED,
}
