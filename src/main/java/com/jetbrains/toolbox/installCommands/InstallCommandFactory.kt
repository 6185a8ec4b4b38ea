/*
 * Passes the command string to InstallCommands.decode with a callback that parses its input as
 * JSON and flattens the tree with extractedContent. Any Throwable is logged and turned into a null
 * result.
 */
package com.jetbrains.toolbox.installCommands

import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

class InstallCommandFactory {

    private val json: Json = Json {
        ignoreUnknownKeys = true
        // Lenient parsing lets unquoted values through, and they reach extractedContent as raw
        // text.
        isLenient = true
        explicitNulls = false
    }

    fun create(commandBase64: String): InstallCommands? {
        try {
            Logger.info("Decoding install command: $commandBase64")
            val decodedCommand = InstallCommands.decode(commandBase64) {
                @Suppress("UNCHECKED_CAST")
                json.parseToJsonElement(it.decodeToString()).extractedContent as Map<String, Any>
            }
            Logger.info("Decoded install command: $decodedCommand")
            return decodedCommand
        } catch (e: Throwable) {
            Logger.warn(e, "Failed to decode install command")
            return null
        }
    }
}
