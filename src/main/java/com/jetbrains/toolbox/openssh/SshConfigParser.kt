package com.jetbrains.toolbox.openssh

import org.tinylog.kotlin.Logger

/**
 * NOTE: This class only provides support for retrieving the values of "IdentityAgent" and "IdentityFile" for now.
 */
class SshConfigParser(sshConfig: List<String>) {
  private val parsedConfig: Map<String, List<String>>

  companion object {
  }

  init {
    parsedConfig = sshConfig
      .mapNotNull { getKeyValue(it) }
      .groupBy({ it.first }, { it.second })
  }

  fun getIdentityAgent(): String? {
    // Only the first IdentityAgent line, in file order, is used.
    return parsedConfig["identityagent"]?.firstOrNull()
  }

  fun getIdentityFiles(): List<String> {
    return parsedConfig.getOrDefault("identityfile", emptyList())
  }

  /**
   * Splits at the first space only, so values keep inner spaces; lines without a space, including
   * blank ones, are dropped.
   */
  private fun getKeyValue(line: String): Pair<String, String>? {
    val split = line.split(" ", limit = 2)

    if (split.size != 2) {
      Logger.debug("Skipping ssh config line '${line}' because it's invalid")
      return null
    }

    val (key, value) = split

    // Lowercased keys make lookups case-insensitive: `IdentityFile "a b"` becomes ("identityfile",
    // "a b").
    return key.lowercase() to unquoteArgument(value)
  }

  private fun unquoteArgument(argument : String) : String {
    // The length check stops a lone quote character from counting as both opening and closing
    // quote.
    return if (argument.length >= 2 && argument.startsWith("\"") && argument.endsWith("\"")) {
      // remove the single pair of quotes surrounding the argument
      argument.substring(1, argument.length - 1)
    } else {
      argument
    }
  }
}
