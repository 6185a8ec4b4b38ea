package org.jetbrains.patronus.client.error

/**
 * A failed request to the server; [PatronusRequestError] when the server explained why.
 */
open class PatronusError(message: String, cause: Throwable? = null) : Exception(message, cause)

class PatronusRequestError(val status: Int, val error: String, message: String?) :
    PatronusError("$status $error" + (message?.let { ": $it" } ?: ""))
