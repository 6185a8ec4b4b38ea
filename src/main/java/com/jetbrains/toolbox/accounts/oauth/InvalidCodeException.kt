/*
 * Exception that OAuth2ClientImpl throws when a response carries the wrong state.
 */
package com.jetbrains.toolbox.accounts.oauth

internal class InvalidCodeException(message: String) : Exception(message)
