/*
 * Serializable account record where the email may be null but the name and server URL are
 * required.
 */
package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseAccount(
    val fullName: String,
    val email: String?,
    val tbeServerUrl: String,
)
