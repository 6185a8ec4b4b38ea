/*
 * Exposes a given authorization header string as an OAuthToken.
 */
package com.jetbrains.toolbox.gateway.auth

import com.jetbrains.toolbox.api.core.auth.OAuthToken

/**
 * The header is returned exactly as passed in, with no parsing or checks.
 */
@JvmInline
value class PluginTokenWrapper(override val authorizationHeader: String) : OAuthToken
