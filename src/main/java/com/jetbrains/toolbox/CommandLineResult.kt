package com.jetbrains.toolbox

data class CommandLineResult(val result: Int, val output: String, val error: String) {

  companion object {
    /**
     * Parses a message previously composed by [getMessage].
     */
    fun parse(message: String): CommandLineResult? {
      val parts = message.split('\u0000')
      // Fewer than three parts or a non-integer exit code gives null.
      val exitCode = parts.getOrNull(0)?.toIntOrNull() ?: return null
      val stdout = parts.getOrNull(1) ?: return null
      val stderr = parts.getOrNull(2) ?: return null
      return CommandLineResult(exitCode, stdout, stderr)
    }
  }

  /**
   * Formats this object to be later parsed by [parse].
   */
  val message: String get() {
    // A NUL inside output or error would shift the fields seen by parse.
    assert('\u0000' !in output && '\u0000' !in error)
    return "$result\u0000$output\u0000$error"
  }
}
