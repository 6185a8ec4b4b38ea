package com.jetbrains.toolbox.patronus

import kotlinx.serialization.Serializable

@Serializable
sealed interface PatronusAuthState {
    object NoAuth : PatronusAuthState

    object AuthExpired : PatronusAuthState

    /**
     * Two Authorized states are equal exactly when their tokens match. Hashing also uses the token
     * alone, consistent with equals.
     */
    class Authorized(private val token: String) : PatronusAuthState {
        override fun toString(): String = "Authorized(token=$token)"

        override fun hashCode(): Int = token.hashCode()

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Authorized) return false
            return token == other.token
        }
    }
}
