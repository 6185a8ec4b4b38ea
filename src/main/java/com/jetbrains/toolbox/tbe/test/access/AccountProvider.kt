/*
 * Builds account data for tests by fetching a token with the given credentials and pairing it with
 * a JetBrainsAccount whose display name is fixed and whose id stays at its default.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.accounts.AuthToken
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.gateway.remote.JBAccountData
import kotlin.time.Duration
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

object AccountProvider {
    fun provideAccount(userName: String, password: String, jbaLogin: String, email: String): JBAccountData {
        // The user name fills the request's email field, while client id and scopes keep their
        // defaults.
        val authRequest = AuthRequest(userName, password)
        val token: JetBrainsAccountSecureToken = TestAuthenticationService().fetchToken(authRequest)
        val linkedEmails = emptyList<String>()
        // Refresh lifetime is token expiry minus now, so an expiry one hour ahead gives 60
        // minutes, and a token with no expiry gives null.
        return JBAccountData(
            create(
                fullName = "Remote Dev",
                jbaLogin = jbaLogin,
                email = email,
                linkedEmails = linkedEmails,
                lastRefreshedAt = Clock.System.now(),
                refreshExpiresIn = token.expiresAt?.minus(Clock.System.now())
            ),
            AuthToken(token as SecureAccountToken)
        )
    }

    private fun create(
        id: String = "test_id",
        fullName: String = "first_name",
        jbaLogin: String = "login",
        email: String = "email",
        linkedEmails: List<String> = emptyList(),
        userpicUrl: String? = null,
        lastRefreshedAt: Instant? = null,
        refreshExpiresIn: Duration? = null
    ): JetBrainsAccount {
        // Arguments are positional, so their order must match the JetBrainsAccount constructor.
        return JetBrainsAccount(
            id,
            fullName,
            jbaLogin,
            email,
            linkedEmails,
            userpicUrl,
            lastRefreshedAt,
            refreshExpiresIn
        )

    }
}
