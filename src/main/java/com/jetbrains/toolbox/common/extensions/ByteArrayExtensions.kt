/*
 * Renders a byte array as hex digits through java.util.HexFormat, with null giving an empty
 * string.
 */
package com.jetbrains.toolbox.common.extensions

import java.util.HexFormat

fun ByteArray?.toHex(separator: String = "", uppercase: Boolean = false): String {
    if (this == null) return ""

    // With uppercase, the separator is always set, even when empty; for example, [0x0A, 0xFF] with
    // ":" gives "0a:ff" in lowercase.
    val hexFormat = if (uppercase) {
        HexFormat.of().withUpperCase().withDelimiter(separator)
    } else if (separator == "")
        HexFormat.of()
    else
        HexFormat.ofDelimiter(separator)

    return hexFormat.formatHex(this)
}
