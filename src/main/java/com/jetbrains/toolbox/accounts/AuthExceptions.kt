package com.jetbrains.toolbox.accounts

import java.io.IOException

/** The account has no usable session: the user has to log in again. */
class LoginRequiredException(message: String?) : Exception(message)

/** The auth server could not be reached; the session may still be valid. */
class NetworkConnectivityException(message: String?) : IOException(message)

/** The auth server or the user rejected the authorization. */
class AuthorizationRejectionException(message: String?) : Exception(message)
