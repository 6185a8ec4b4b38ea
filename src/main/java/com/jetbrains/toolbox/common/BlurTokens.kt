package com.jetbrains.toolbox.common

private val secretName = Regex("(?i)token|secret|password|code|auth")
private val secretParameter = Regex("(?i)((?:[\\w-]*(?:token|secret|password|code|auth)[\\w-]*)=)[^&\\s]+")

/**
 * Joins [args] with spaces for logging, with secrets replaced by `***`: the value after an option
 * whose name mentions a token, secret, password, code or auth, and such `name=value` parameters
 * (also inside URLs).
 */
fun blurTokens(args: Array<String>): String = args.mapIndexed { i, arg ->
    val previous = args.getOrNull(i - 1)
    if (previous != null && previous.startsWith("--") && '=' !in previous && secretName.containsMatchIn(previous)) "***"
    else arg.replace(secretParameter, "$1***")
}.joinToString(" ")

@JvmName("blurTokensOf")
fun Array<String>.blurTokens(): String = blurTokens(this)
