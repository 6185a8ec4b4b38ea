/*
 * Carries one IntelliJ authorization request; the token is not exposed as a public property.
 */
package com.jetbrains.toolbox.enterprise

data class EnterpriseIntelliJAuthRequest(
    private val token: String,
    val callbackUrl: String,
    val callbackToken: String,
    val requireNew: Boolean,
)
