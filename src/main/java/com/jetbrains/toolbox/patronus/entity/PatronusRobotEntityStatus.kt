/*
 * Run statuses stored on each robot entity through this serializer.
 */
package com.jetbrains.toolbox.patronus.entity

import kotlinx.serialization.Serializable

@Serializable
enum class PatronusRobotEntityStatus {
  RUNNING, CANCELING, CANCELED, SUCCESS, FAILURE
}
