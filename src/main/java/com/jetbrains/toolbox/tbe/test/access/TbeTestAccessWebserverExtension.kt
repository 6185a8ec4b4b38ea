/*
 * Serves a test command endpoint on the embedded NanoHTTPD server. A POST to
 * tbe/test-access/command carries a form-encoded body whose content field holds JSON for a
 * TbeAccessCommand. The command is run through TbeTestCommandExecutor while the request thread
 * waits, and the result goes back as a JSON response with status 200. A wrong route, an empty
 * body, a parse failure or a null result makes tryProcessSession return null.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommand
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.webserver.WebserverExtension
import fi.iki.elonen.NanoHTTPD
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import org.tinylog.kotlin.Logger

class TbeTestAccessWebserverExtension(
    private val commandExecutor: TbeTestCommandExecutor
) : WebserverExtension {
    override fun tryProcessSession(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response? {
        val method = session.method
        val uri = session.uri
        Logger.debug("tryProcessSession. method=$method, uri=$uri")

        // Slashes are trimmed from both ends first, so /tbe/test-access/command/ also matches; any
        // other number of segments fails the size check.
        val parts = uri.trim('/').split("/")
        if (method == NanoHTTPD.Method.POST && parts.size == 3 && parts[0] == "tbe" && parts[1] == "test-access" && parts[2] == "command") {
            // The body has to be parsed before the form data can be read from
            // queryParameterString; the map passed here is never read afterwards.
            session.parseBody(mutableMapOf<String, String>())
            val body = session.queryParameterString ?: ""
            if (body.isNotEmpty()) {
                val command = tryParseCommand(body)
                if (command != null) {
                    val res = processCommand(command)
                    if (res != null) {
                        Logger.debug("Creating response with result=$res for command=$command")
                        return createResponse(res)
                    }
                }
            }
        }

        return null
    }

    // The body is form-encoded; the command JSON is carried in the "content" field.
    private fun tryParseCommand(body: String): TbeAccessCommand? {
        // Example: content=%7B%7D&x=1 splits into [content, %7B%7D] and [x, 1], and only the first
        // pair named content is used. An unencoded = in the value gives more than two parts, and
        // the result is null.
        return body.split("&")
            .map { it.split("=") }
            .firstOrNull { it.firstOrNull() == "content" }
            ?.let { pair ->
                if (pair.size != 2) {
                    return@let null
                }

                val content = pair[1]
                // URL decoding, JSON parsing and decoding into the command type sit in one
                // runCatching, so a failure in any of them is logged and becomes null.
                runCatching {
                    val decodedContent = URLDecoder.decode(content, StandardCharsets.UTF_8)
                    val jsonEl = Json.parseToJsonElement(decodedContent)
                    Json.decodeFromJsonElement<TbeAccessCommand>(jsonEl)
                }.getOrElse { t ->
                    Logger.warn(t, "failed to parse command. content=$content, errorMessage=${t.message}")
                    null
                }
            }
    }

    private fun processCommand(command: TbeAccessCommand): TbeAccessCommandResult? =
        runBlocking {
            commandExecutor.execute(command)
        }

    private fun createResponse(result: TbeAccessCommandResult): NanoHTTPD.Response {
        // Cancellation is propagated; any other failure is logged and rethrown.
        val serialized = try {
            Result.success(Json.encodeToJsonElement(result).toString())
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            Result.failure(t)
        }
        val serializedResponse = serialized
            .onFailure { Logger.error(it, "Failed to serialize response for javaClass") }
            .getOrThrow()
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", serializedResponse)
    }

}
