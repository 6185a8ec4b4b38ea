package com.jetbrains.toolbox.accounts.jba

import com.jetbrains.toolbox.accounts.AuthorizationRejectionException
import com.jetbrains.toolbox.accounts.JetBrainsAccountOIDCToken
import com.jetbrains.toolbox.common.jsonx

import java.util.Base64

import kotlin.text.Charsets

fun parseOIDCToken(idToken: String): JetBrainsAccountOIDCToken {
  val idTokenParts = idToken.split('.')
  // A JWT is header.payload.signature. Any other part count is rejected as an authorization
  // failure.
  if (idTokenParts.size != 3) {
    throw AuthorizationRejectionException("Incorrect id_token format")
  }
  // Only the payload is decoded, as base64url JSON.
  val idTokenBody = Base64.getUrlDecoder().decode(idTokenParts[1]).toString(Charsets.UTF_8)
  return jsonx.decodeFromString(JetBrainsAccountOIDCToken.serializer(), idTokenBody)
}
