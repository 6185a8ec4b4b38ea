package com.jetbrains.toolbox.patronus

import kotlinx.serialization.Serializable

@Serializable
sealed interface PatronusAuthState {
    // The subclasses are serializable too, or the sealed serializer knows none of them and the stored
    // state (the durable PatronusStateEntity, shared with the UI process) cannot be written.
    @Serializable
    object NoAuth : PatronusAuthState

    @Serializable
    object AuthExpired : PatronusAuthState

    /**
     * Two Authorized states are equal exactly when their tokens match. Hashing also uses the token
     * alone, consistent with equals.
     */
    @Serializable
    class Authorized(private val token: String) : PatronusAuthState {
        override fun toString(): String = "Authorized(token=***)"

        override fun hashCode(): Int = token.hashCode()

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Authorized) return false
            return token == other.token
        }
    }
}
