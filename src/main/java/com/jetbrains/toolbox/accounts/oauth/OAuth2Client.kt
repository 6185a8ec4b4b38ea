/*
 * Contract for building the authorization URL and exchanging a redirect response for a token.
 */
package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.accounts.AuthConfiguration

interface OAuth2Client {
  val authUrl: String
  val baseUrl: String?

  suspend fun fetchFromCode(response: OAuth2Response): OAuth2Token

  val authConfiguration: AuthConfiguration
}
