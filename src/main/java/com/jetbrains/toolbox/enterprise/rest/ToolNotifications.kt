/*
 * Serializable tool notifications; absent keys decode to no IDE expiration and an enabled user.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

@Serializable
data class ToolNotifications(
    val ideExpiration: ToolNotification? = null,
    val userIsDisabledByLimits: Boolean = false,
)
