package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.network.httpServer.BuiltInServer
import com.jetbrains.toolbox.webserver.WebserverExtension
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import org.tinylog.kotlin.Logger

class EducationalWebserverExtension(private val builtInServer: BuiltInServer) : WebserverExtension {

  /**
   * If the provided method and path don't match with the extension endpoints we need to return null
   * otherwise we can just return a http response.
   */
  override fun tryProcessSession(session: IHTTPSession): Response? {
    val method = session.method
    val uri = session.uri
    Logger.debug("tryProcessSession. method=$method, uri=$uri")

    // If request is GET /educationalInfo, then return Info json
    return when {
      // Only an exact match on both method and path is handled here; everything else falls through
      // to null.
      method == Method.GET && uri == "/educationalInfo" -> {
        createResponse(Info(Build.buildNumber.value, builtInServer.port))
      }

      else -> null
    }
  }

  private fun createResponse(info: Info): Response {
    // The default Json configuration keys fields by property name, so the body is an object with
    // "build" and "progressPort".
    val answer = Json.encodeToJsonElement<Info>(info).toString()
    return newFixedLengthResponse(
      Response.Status.OK,
      "application/json",
      answer
    )
  }

  /**
   * Required for the serializer lookup in createResponse; without it encoding fails.
   */
  @Serializable
  data class Info(val build: String, val progressPort: Int)
}
