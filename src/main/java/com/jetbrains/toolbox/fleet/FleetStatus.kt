/*
 * Serializable status record with a nullable workspace id, link and error; when decoding, users
 * may be omitted and then defaults to an empty list.
 */
package com.jetbrains.toolbox.fleet

import kotlinx.serialization.Serializable

@Serializable
data class FleetStatus(
  val workspaceId: String?,
  val link: String?,
  val error: String?,
  val users: List<UserInfo> = emptyList(),
) {
  @Serializable
  data class UserInfo(
    val name: String,
    val firstSeenUTC: Long,
    val lastSeenUTC: Long,
    val gone: Boolean,
  )
}
