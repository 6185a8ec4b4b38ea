package com.jetbrains.toolbox.interop

import org.tinylog.kotlin.Logger

/**
 * A class that wraps a [ProcessOutputHandler.ReadLineByLine] interface implementation and logs all output read by the
 * handler when debug logging is enabled.
 *
 * Each logged line is prefixed with the process name (if known) and the thread name.
 */
internal class ReadLineByLineLoggingWrapper(
  private val handler: ProcessOutputHandler.ReadLineByLine,
) : ProcessOutputHandler.ReadLineByLine {

  override fun read(line: String) {
    if (Logger.isDebugEnabled()) {
      val (processName, threadName) = getProcessLoggingContext()

      val logMessagePrefix = buildString {
        if (processName != null) {
          append("$processName: ")
        }
        append("[$threadName]: ")
      }

      // One read call may carry several lines; each is logged separately so every line gets the
      // prefix.
      line.lineSequence().forEach { line ->
        Logger.debug(logMessagePrefix + line)
      }
    }

    // The wrapped handler always gets the original text, whether or not debug logging is on.
    handler.read(line)
  }
}
