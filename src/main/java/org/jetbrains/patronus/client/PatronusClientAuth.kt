package org.jetbrains.patronus.client

/**
 * How the client authenticates its requests.
 */
sealed interface PatronusClientAuth {
    /** A Space access token, sent as a bearer token. */
    data class SpaceToken(val token: String) : PatronusClientAuth
}

/** Sent in the User-Agent header. */
object PatronusClientBuildProperties {
    const val version = "1.0"
}
