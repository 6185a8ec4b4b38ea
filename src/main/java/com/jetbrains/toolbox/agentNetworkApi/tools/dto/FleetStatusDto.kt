/*
 * Serializable fleet status carrying nullable workspace id, link and error fields, plus a users
 * list that defaults to empty when omitted.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

@Serializable
data class FleetStatusDto(
    val workspaceId: String?,
    val link: String?,
    val error: String?,
    val users: List<UserInfoDto> = emptyList(),
) {
    /**
     * Nested serializable record per user, holding a name, two Long timestamps and a gone flag.
     */
    @Serializable
    data class UserInfoDto(
        val name: String,
        val firstSeenUTC: Long,
        val lastSeenUTC: Long,
        val gone: Boolean,
    )
}
