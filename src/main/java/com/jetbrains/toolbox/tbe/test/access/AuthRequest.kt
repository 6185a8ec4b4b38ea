/*
 * Login credentials for a token request, where client id and scopes have defaults.
 */
package com.jetbrains.toolbox.tbe.test.access

data class AuthRequest(
    val email: String,
    val password: String,
    val clientId: String = "toolbox",
    val scope: List<String> = listOf("openid", "offline_access", "r_ide_auth", "r_assets"),
)
