/*
 * Groups one authorization attempt's verifier, challenge, state, client id and scopes.
 */
package com.jetbrains.toolbox.tbe.test.access

data class AuthContext(
    val codeVerifier: String,
    val codeChallenge: String,
    val state: String,
    val clientId: String,
    val scope: List<String>,
)
