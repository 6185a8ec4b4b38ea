package com.jetbrains.toolbox.accounts

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
sealed class SecureAccountToken {
  /**
   * Returns the Authorization header of the token.
   */
  abstract val authorizationHeader: String

  /**
   * Returns the access token. If an ID token is present, an access token should be used to access resources and
   * ID token to identify user.
   */
  abstract val accessToken: String

  /**
   * Returns ID token or `null` if it's absent.
   */
  abstract val idToken: String?

  /**
   * Returns the refresh token.
   */
  abstract val refreshToken: String

  /**
   * Returns the time when the access token expires or `null` if the access token doesn't expire.
   */
  abstract val expiresAt: Instant?

  /**
   * Returns request ID of last request which received this token, `null` by default.
   */
  open val requestId: String? get() = null
}
