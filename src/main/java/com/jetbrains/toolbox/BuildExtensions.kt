/*
 * Derives a short version string and a default log level from a Build.
 */
package com.jetbrains.toolbox

val Build.versionNumber: String
    get() {
    val v = this.buildNumber.value
    val parts = v.split(".")
    // For example, 241.18034.0 gives 241.18034, and 241.18034.62.1 gives 241.18034.62.
    return when {
        parts.size <= 2 -> v
        parts[2] == "0" -> parts.subList(0, 2).joinToString(".")
        else -> parts.subList(0, 3).joinToString(".")
    }
}

val Build.defaultLogLevel: String
    get() = if (isSNAPSHOT) "debug" else "info"
