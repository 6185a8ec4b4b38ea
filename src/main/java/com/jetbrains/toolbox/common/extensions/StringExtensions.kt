package com.jetbrains.toolbox.common.extensions

import java.net.URI
import org.tinylog.kotlin.Logger

/**
 * Any parse failure is logged and returns null instead of throwing.
 */
fun String.toUriOrNull(): URI? {
    return try {
        URI(this)
    } catch (e: Throwable) {
        Logger.warn("Could not create URI from: $this")
        null
    }
}

val String.nullIfEmpty: String?
    get() = if (isEmpty()) null else this

val String.nullIfBlank: String?
    get() = if (isBlank()) null else this

private val sanitizeDirNameRegex = """[^a-z0-9.]""".toRegex()

/**
 * Sanitizes a string to be used as a directory name.
 * The resulting string will only contain lowercase letters and numbers and dots
 */
fun String.sanitizeDirName(): String {
    // Uppercase letters are removed, not lowercased. For example, "My-App 2.1" becomes "ypp2.1".
    return replace(sanitizeDirNameRegex, "")
}
