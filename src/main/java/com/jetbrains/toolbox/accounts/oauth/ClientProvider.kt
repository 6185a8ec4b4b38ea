/*
 * Builds a new OAuth2ClientImpl on each call, taking its state, code challenge and code verifier
 * from the shared security code provider and passing the clock and configuration through.
 */
package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.accounts.AuthConfiguration
import kotlinx.datetime.Clock

class ClientProvider(
  private val clock: Clock,
  private val securityCodeProvider: SecurityCodeProvider,
) {
  fun createClient(authConfiguration: AuthConfiguration): OAuth2Client {
    // Called before state is read, so the client gets whatever value this call leaves in the
    // provider.
    securityCodeProvider.newState()
    // The code challenge is generated before the verifier is read
    return OAuth2ClientImpl(
      state = securityCodeProvider.state,
      codeChallenge = securityCodeProvider.newCodeChallenge(),
      codeVerifier = securityCodeProvider.codeVerifier,
      clock = clock,
      authConfiguration = authConfiguration
    )
  }
}
