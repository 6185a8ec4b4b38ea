/*
 * Reply from the IDE; when fields are missing, status defaults to declined, pid to zero and
 * ideStatus to null.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.intellij.IntelliJStatusJson

import kotlinx.serialization.Serializable

@Serializable
data class IntelliJNotificationApiResponse(
  val status: String = "declined",
  val pid: Long = 0,
  val ideStatus: IntelliJStatusJson? = null,
)
