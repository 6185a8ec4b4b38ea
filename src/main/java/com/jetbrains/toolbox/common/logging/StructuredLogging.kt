/*
 * Re-emits one line of output as a tinylog entry when it is a JSON object carrying level, message
 * and class fields. The entry is prefixed with the environment id and the short class name. Any
 * line that cannot be treated this way makes tryLogFromStructuredLoggingOutput return false, so
 * the caller can handle it another way.
 */
package com.jetbrains.toolbox.common.logging

import com.jetbrains.toolbox.common.extensions.nullIfBlank
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.tinylog.Level
import org.tinylog.Logger
import org.tinylog.format.MessageFormatter
import org.tinylog.provider.ProviderRegistry

object StructuredLogging {

    fun tryLogFromStructuredLoggingOutput(line: String, environmentId: String): Boolean {
        val trimmed = line.trim()
        // A cheap brace check lets plain text lines return false without a parse attempt or a
        // warning.
        if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) {
            return false
        }

        val jsonElement = try {
            Json.parseToJsonElement(line)
        } catch (e: SerializationException) {
            Logger.warn("Unable to parse line as JSON structured logging: $line" as Any)
            return false
        } as? JsonObject ?: return false

        // Level, message and class are required: if any is absent or JSON null, the line is
        // rejected. Blank tag and exception values become null instead.
        val level = jsonElement["level"]?.jsonPrimitive?.contentOrNull ?: return false
        val message = jsonElement["message"]?.jsonPrimitive?.contentOrNull ?: return false
        val className = jsonElement["class"]?.jsonPrimitive?.contentOrNull ?: return false
        val tag = jsonElement["tag"]?.jsonPrimitive?.contentOrNull?.nullIfBlank
        val exception = jsonElement["exception"]?.jsonPrimitive?.contentOrNull?.nullIfBlank

        // An unknown level such as "FATAL" is logged at ERROR after a warning, so the remote
        // message is never lost.
        val tinyLogLevel = when (level) {
            "ERROR" -> Level.ERROR
            "WARN" -> Level.WARN
            "INFO" -> Level.INFO
            "DEBUG" -> Level.DEBUG
            "TRACE" -> Level.TRACE
            else -> {
                Logger.warn("Unable to convert remote log level: $level" as Any)
                Level.ERROR
            }
        }

        // Provide a dummy message formatter so the message is passed on without further processing
        ProviderRegistry.getLoggingProvider().log(
            javaClass.name,
            tag,
            tinyLogLevel,
            exception?.let { IllegalStateException(it) },
            DummyMessageFormatter,
            getLogMessagePrefix(environmentId, className) + message
        )
        return true
    }

    /**
     * For example, "env1" and "com.example.Foo" give "env1 Foo REMOTE-LOG: ", and a class name
     * without dots is used whole.
     */
    fun getLogMessagePrefix(environmentId: String, className: String): String = "$environmentId ${className.substringAfterLast(".")} REMOTE-LOG: "

    object DummyMessageFormatter : MessageFormatter {
        /**
         * Arguments are ignored, so braces in remote text are never treated as placeholders.
         */
        override fun format(message: String, arguments: Array<out Any?>?): String = message
    }
}
