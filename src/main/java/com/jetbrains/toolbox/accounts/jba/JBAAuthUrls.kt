/*
 * Bundles four address strings into one read-only value with generated equality and copy.
 */
package com.jetbrains.toolbox.accounts.jba

data class JBAAuthUrls(
    val authUrl: String,
    val tokenUrl: String,
    val manualRedirectUri: String,
    val signupUrl: String,
)
