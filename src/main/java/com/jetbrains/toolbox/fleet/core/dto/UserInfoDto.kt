/*
 * Serializable record of a user's name, first and last seen UTC times, and gone flag.
 */
package com.jetbrains.toolbox.fleet.core.dto

import kotlinx.serialization.Serializable

@Serializable
data class UserInfoDto(
    val name: String,
    val firstSeenUTC: Long,
    val lastSeenUTC: Long,
    val gone: Boolean,
)
