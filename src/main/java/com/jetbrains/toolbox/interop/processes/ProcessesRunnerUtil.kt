/*
 * Starts daemon reader threads for process output, decodes their bytes with a given charset,
 * guards line callbacks and configures stream redirection. readThread runs its work inside
 * thread(). It polls the stream while the process lives and feeds new bytes to
 * ProcessOutputDecoder. After the process exits, it drains whatever remains and ends the decoder.
 * safeHandler wraps the line callback so a failing consumer does not stop the reader.
 */
package com.jetbrains.toolbox.interop.processes

import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.withProcessLoggingContext
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import org.tinylog.kotlin.Logger

private const val BYTES_BUFFER_SIZE = 32_768
private const val CHAR_BUFFER_SIZE = 16_384

@Suppress("Unused")
object ProcessesRunnerUtil {
  /**
   * Runs the [action] on a daemon thread with the custom [threadName]
   */
  fun thread(processName: String, threadName: String, action: () -> Unit): Thread {
    // Released first thing in the new thread, so thread() returns only once that thread has
    // actually begun running.
    val readerStarted = Semaphore(0)
    val thread = kotlin.concurrent.thread(isDaemon = true, name = "$processName-$threadName") {
      try {
        readerStarted.release()
        withProcessLoggingContext(processName, threadName) {
          action()
        }
      } catch (t: Throwable) {
        // Interruption is how a reader is stopped, so it ends the thread without an error log.
        if (t !is InterruptedException) {
          Logger.error(t, "Unhandled exception in process thread $processName, $threadName. ${t.message}")
        }
      }
    }
    try {
      readerStarted.acquire()
    } catch (e: InterruptedException) {
      Logger.warn(e, "Process $processName interrupted waiting for reader thread to start. ${e.message}")
      // Passing the interruption on makes the reader loop exit at its next isInterrupted check.
      thread.interrupt()
    }

    return thread
  }

  /**
   * Read the [processStream] of the provided [process] in the dedicated thread and decode the output according to the [charset].
   *
   * The decoded strings are delivered to the provided [callback] in the line-by-line fashion
   */
  fun readThread(charset: Charset,
                 processName: String,
                 threadName: String,
                 process: Process,
                 processStream: Process.() -> InputStream,
                 callback: (String) -> Unit) = thread(processName, threadName) {
    val buffer = CharBuffer.allocate(CHAR_BUFFER_SIZE)
    val decoder = ProcessOutputDecoder(charset, buffer, callback)
    val buff = ByteBuffer.allocate(BYTES_BUFFER_SIZE)

    process.processStream().use { processStream ->
      var tooQuietHappen = 0;
      try {
        while (process.isAlive && !Thread.currentThread().isInterrupted) {
          // When no bytes are ready, waitFor pauses up to 100 ms but returns early if the process
          // exits.
          when (processStream.readAvailableByteBuffer(buff)) {
            ReadResult.NOT_AVAILABLE -> {
              tooQuietHappen++
              process.waitFor(100, TimeUnit.MILLISECONDS)
            }
            ReadResult.NEW_DATA_ARRIVED -> {
              tooQuietHappen = 0;
              decoder.decode(buff)
            }
          }

          // The decoder is forced after more than five consecutive empty polls, that is on the
          // sixth, and counting then restarts; any arriving data resets the count to zero.
          if (tooQuietHappen > 5) {
            tooQuietHappen = 0;
            decoder.force()
          }
        }

        // Here the process has exited or the thread was interrupted; reading continues until the
        // stream reports nothing more, and each chunk is decoded.
        conclude@ while (true) {
          if (processStream.readToEnd(buff) == ReadResult.NOT_AVAILABLE) {
            break@conclude
          }
          decoder.decode(buff)
        }
      } finally {
        // Runs even if reading throws, so the decoder's end step happens on every exit path.
        decoder.end(buff)
      }
    }
  }

  fun safeHandler(processName: String, anotherHandler: (String) -> Unit): (String) -> Unit = { lines ->
    try {
      anotherHandler(lines)
    } catch (e: Exception) {
      // Exceptions are logged and dropped, so a failing handler call does not stop the reader
      // thread.
      Logger.error(e, "Process `$processName`: stdout handler failed, skipping.")
    }
  }

  fun setUpIORedirection(builder: ProcessBuilder,
                         onOutput: ProcessOutputHandler,
                         onError: ProcessOutputHandler) {
    when (onOutput) {
      is ProcessOutputHandler.Discard -> builder.redirectOutput(ProcessBuilder.Redirect.DISCARD)
      is ProcessOutputHandler.ReadLineByLine -> builder.redirectOutput(ProcessBuilder.Redirect.PIPE)
      is ProcessOutputHandler.RedirectToFile -> builder.redirectOutput(ProcessBuilder.Redirect.to(onOutput.file.toFile()))
    }
    when (onError) {
      is ProcessOutputHandler.Discard -> builder.redirectError(ProcessBuilder.Redirect.DISCARD)
      is ProcessOutputHandler.ReadLineByLine -> builder.redirectError(ProcessBuilder.Redirect.PIPE)
      is ProcessOutputHandler.RedirectToFile -> builder.redirectError(ProcessBuilder.Redirect.to(onError.file.toFile()))
    }
    // Standard input is a pipe whatever the handlers are, and stderr is kept apart from stdout so
    // each reaches its own handler.
    builder.redirectInput(ProcessBuilder.Redirect.PIPE)
    builder.redirectErrorStream(false)
  }
}
