// Stand-in for com.jetbrains.codeWithMe.lobby (not served by any registry here): the lobby's answer
// to a prejoin request for a shared session.
package com.jetbrains.codeWithMe.lobby

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class JoinToken(val value: String)

@Serializable
data class SessionPrejoinResponse(val ijClientBuildNumber: String, val joinLink: String, val joinToken: JoinToken? = null)

val lobbyModelClientJsonFormat: Json = Json {
  ignoreUnknownKeys = true
  explicitNulls = false
}
