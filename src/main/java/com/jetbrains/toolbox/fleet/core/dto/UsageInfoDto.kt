/*
 * Serializable wrapper carrying a list of user info records.
 */
package com.jetbrains.toolbox.fleet.core.dto

import kotlinx.serialization.Serializable

@Serializable
data class UsageInfoDto(val users: List<UserInfoDto>)
