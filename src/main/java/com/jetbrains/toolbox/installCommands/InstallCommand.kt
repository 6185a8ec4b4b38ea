/*
 * Models install commands as a closed set of variants. Each variant has a companion coder that
 * pairs a short command id with a decoder reading short keys from a generic map, such as one built
 * by extractedContent. The decoders cast fields directly and throw on missing or mistyped values
 * instead of returning null. Every variant shown turns needsSignatureCheck off.
 */
package com.jetbrains.toolbox.installCommands

import java.net.URI
import java.net.URL

sealed class InstallCommand {

    /**
     * Whether this install command needs a signature check.
     */
    open val needsSignatureCheck = true

    data class JoinTbe(
        /**
         * URL of the machine config.
         */
        val machineConfigUrl: URL,
    ) : InstallCommand() {
        /**
         * This overrides the default of true, so the signature check is skipped for this command.
         */
        override val needsSignatureCheck = false

        internal companion object {
            internal val coder = object : InstallCommandCoder<JoinTbe> {
                override val commandId = "jt"

                private val machineConfigUrlKey = "mc"

                override fun decode(command: Map<String, Any>): JoinTbe {

                    // A missing or non-string "mc" value makes this non-null cast throw, and
                    // malformed URL text makes the URL constructor throw.
                    val machineConfig = command[machineConfigUrlKey] as String

                    return JoinTbe(URL(machineConfig))
                }
            }
        }
    }

    /**
     * Command to join JetBrains Code With Me session.
     */
    data class JoinCwmInTbe(
        /**
         * URL of the machine config.
         */
        val machineConfigUrl: URL,

        /**
         * Session ID
         */
        val sessionId: String
    ) : InstallCommand() {

        override val needsSignatureCheck = false

        internal companion object {
            internal val coder = object : InstallCommandCoder<JoinCwmInTbe> {
                override val commandId = "jcit"

                private val machineConfigUrlKey = "mc"
                private val sessionIdKey = "sid"

                override fun decode(command: Map<String, Any>): JoinCwmInTbe {

                    // Both keys are checked with error before any parsing, so a missing field
                    // throws IllegalStateException carrying this message.
                    val machineConfig = command[machineConfigUrlKey] as String?
                        ?: error("failed to parse machine config url")

                    val sessionId = command[sessionIdKey] as String? ?: error("failed to parse session ID")

                    return JoinCwmInTbe(URL(machineConfig), sessionId)
                }
            }
        }
    }

    data class JoinPublicCwm(
        /**
         * URL of session.
         */
        val sessionURL: URI,
    ) : InstallCommand() {

        override val needsSignatureCheck = false

        internal companion object {
            internal val coder = object : InstallCommandCoder<JoinPublicCwm> {
                override val commandId = "jpc"
                private val sessionUrlKey = "surl"

                override fun decode(command: Map<String, Any>): JoinPublicCwm {

                    val sessionUrl = command[sessionUrlKey] as String? ?: error("failed to parse session url")

                    // Unlike the URL-based variants, URI accepts any syntactically valid
                    // reference, including relative ones, and throws URISyntaxException only on
                    // bad syntax.
                    return JoinPublicCwm(URI(sessionUrl))
                }
            }
        }
    }

    data class DownloadToolsCommand(private val tools: List<ToolInstallDescriptor>) : InstallCommand() {

        override val needsSignatureCheck = false

        internal companion object {
            internal val coder = object : InstallCommandCoder<DownloadToolsCommand> {
                override val commandId = "dt"

                private val toolsKey = "t"

                @Suppress("UNCHECKED_CAST")
                override fun decode(command: Map<String, Any>): DownloadToolsCommand {
                    // "t" must hold a list, which is the shape extractedContent produces for a
                    // JSON array.
                    val toolsList = command[toolsKey] as List<Any?>? ?: error("failed to parse session url")

                    // Each element is cast unchecked to a map, so a non-object element throws here
                    // and fails the whole command.
                    val tools = toolsList.map { ToolInstallDescriptor.fromMap(it as Map<String, Any>) }

                    return DownloadToolsCommand(tools)
                }
            }
        }
    }

    /**
     * This empty companion still lets extension members be declared on InstallCommand.Companion.
     */
    companion object
}
