package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.auth.LoginException

/** The server refused the token (HTTP 401); the request is retried once with a refreshed token. */
class UnauthorizedException : LoginException()

/** The server refused the request for this account (HTTP 403). */
class ForbiddenException : Exception("Forbidden")

/** The server answered with another failure; [body] is the raw response. */
class BadResponseException(val status: String, val url: String, val body: ByteArray) :
    Exception("Bad response $status for $url: ${body.decodeToString().take(500)}")
