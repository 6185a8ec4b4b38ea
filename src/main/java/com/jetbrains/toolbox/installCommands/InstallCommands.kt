/*
 * Turns a Base64 string into a typed list of install commands, using a JSON parser that the caller
 * supplies. decode Base64-decodes the string, passes the bytes to jsonDecoder, then hands the map
 * to fromMap. fromMap accepts only version 1 and maps each entry under "cs" to the coder whose
 * commandId equals the entry's "c" value. Any missing or malformed part throws
 * IllegalStateException through error, so one bad entry fails the whole decode.
 */
package com.jetbrains.toolbox.installCommands

import java.util.Base64

data class InstallCommands(
    private val version: Int,
    val commands: List<InstallCommand>
) {
    companion object {
        /**
         * If two coders shared a commandId, firstOrNull would pick the one listed earlier.
         */
        private val commandCoders: List<InstallCommandCoder<out InstallCommand>> = listOf(
            InstallCommand.JoinTbe.coder,
            InstallCommand.JoinCwmInTbe.coder,
            InstallCommand.JoinPublicCwm.coder,
            InstallCommand.DownloadToolsCommand.coder
        )

        fun decode(encodedCommands: String, jsonDecoder: (ByteArray) -> Map<String, Any?>): InstallCommands {
            return Base64.getDecoder().decode(encodedCommands).let {
                jsonDecoder(it)
            }.let {
                fromMap(it)
            }
        }

        /**
         * The method is JSON agnostic, so any JSON library can be used, e.g., Moshi.
         */
        @Suppress("UNCHECKED_CAST")
        fun fromMap(map: Map<String, Any?>): InstallCommands {
            return when (val version: Any? = map["v"]) {
                1 -> {
                    InstallCommands(version = 1,
                        commands = ((map["cs"] as? List<*>) ?: error("cannot find commands from map"))
                            .map {
                                val command = (it as? Map<*, *>) ?: error("cannot find commands from map")
                                val id = command["c"] ?: error("failed to find command id from map")
                                // The match uses equals between commandId and the raw "c" value
                                // from the map, so the types must agree as well as the values.
                                val coder = commandCoders.firstOrNull { candidate ->
                                    candidate.commandId == id
                                } ?: error("cannot find command coder for command $id")
                                coder.decode(command as Map<String, Any>)
                            })
                }
                else -> error("version $version is not supported in install commands")
            }
        }
    }
}
