/*
 * Runs an external program synchronously and blocks until it exits or the timeout passes. The
 * whole input is fed to stdin on its own thread, and stdout and stderr are optionally read line by
 * line on further threads. A process still alive after the wait is killed, and every helper thread
 * is interrupted and joined before the exit code is checked. The file also holds a stream helper
 * that fills a byte buffer until a line break arrives, the buffer is full or no data comes.
 */
package com.jetbrains.toolbox.interop.processes

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.processes.ProcessRunnerEnvironment.prepareUserEnvironment
import com.jetbrains.toolbox.interop.processes.ProcessesRunnerUtil.readThread
import com.jetbrains.toolbox.interop.processes.ProcessesRunnerUtil.safeHandler
import com.jetbrains.toolbox.interop.processes.ProcessesRunnerUtil.setUpIORedirection
import com.jetbrains.toolbox.interop.processes.ProcessesRunnerUtil.thread
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration
import org.tinylog.kotlin.Logger

object ProcessesRunnerBlocking {
    /**
     * Only supplies a per-process suffix, so concurrent runs of the same program get distinct log
     * and thread names.
     */
    private val processCounter = AtomicLong(42)

    /**
     * Executes given program with a set of arguments, passing input to process stdin, waiting for its completion for no more than [timeout] (a non-positive timeout waits indefinitely)
     * Will discard stdout & stderr output by default, pass an [onOutput], [onError] handlers when using
     */
    fun executeProcessWithInputAndWait(
        path: File,
        arguments: List<String>,
        workingDir: File?,
        input: ByteArray,
        additionalEnvironment: Map<String, String>,
        timeout: Duration,
        onOutput: ProcessOutputHandler = ProcessOutputHandler.Discard,
        onError: ProcessOutputHandler = ProcessOutputHandler.Discard,
    ) {
        assertNotMainThread()
        Logger.info("Executing $path args: ${arguments.joinToString("|")}")

        val builder = ProcessBuilder().apply {
            // The returned map is ignored, because the builder's own environment map is edited in
            // place.
            prepareUserEnvironment(this, OS.type, additionalEnvironment)
            if (workingDir != null)
                directory(workingDir)
            setUpIORedirection(this, onOutput, onError)
            command(path.path, *arguments.toTypedArray())
        }
        val process = try {
            builder.start()
        } catch (t: Throwable) {
            Logger.debug(t, "Process $path (args: ${arguments.joinToString("|")}) failed to start. ${t.message}")
            return errorResult("Failed to start process. ${t.message}", t)
        }

        val name = "[${path.name}]-${processCounter.getAndIncrement()}"
        val charset = com.jetbrains.toolbox.OS.systemCharset
        Logger.debug("Process $name uses $charset to decode output")

        // A reader thread starts only for a ReadLineByLine handler; any other handler gets none.
        val outputThread = if (onOutput is ProcessOutputHandler.ReadLineByLine) readThread(
            charset,
            name,
            "stdout",
            process,
            Process::getInputStream,
            safeHandler(name, onOutput::read)
        ) else null
        val errorThread = if (onError is ProcessOutputHandler.ReadLineByLine) readThread(
            charset,
            name,
            "stderr",
            process,
            Process::getErrorStream,
            safeHandler(name, onError::read)
        ) else null
        val readThreads = listOfNotNull(
            thread(name, "stdin") {
                process.outputStream.use {
                    it.write(input)
                    it.close()
                }
            },
            outputThread,
            errorThread
        )
        // Wait errors are only logged. Example: a 5 s timeout waits at most 5000 ms, while zero or
        // negative waits with no bound. A process that is still alive is then killed and awaited,
        // so exitValue reads a finished process.
        val exitCode = try {
            try {
                if (timeout <= Duration.ZERO) {
                    process.waitFor()
                } else {
                    if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
                        Logger.debug("Failed to wait for process finish")
                    }
                }
            } catch (t: Throwable) {
                Logger.warn(t, "Failed to wait for process to exit. ${t.message}")
            }

            if (process.isAlive) {
                process.destroyForcibly().waitFor()
            }
            process.exitValue()
        } finally {
            // Runs even if exitValue throws, so no helper thread outlives the call.
            readThreads.forEach(Thread::interrupt)
            readThreads.forEach(Thread::join)
        }
        Logger.debug("Process $name exited with code: $exitCode")
        if (exitCode != 0) {
            return errorResult("Process exit code: $exitCode")
        }
    }
}

private const val CR: Byte = 13
private const val LF: Byte = 10
fun InputStream.readAvailableByteBuffer(buff: ByteBuffer): ReadResult = readToEnd(buff)

/**
 * Reads into [buff] until a line break arrives, the buffer is full or the stream has nothing to give.
 */
fun InputStream.readToEnd(buff: ByteBuffer): ReadResult {
  var newBytesCount = 0
  do {
    // Needs an array-backed buffer, since array() throws otherwise; offset adds arrayOffset so
    // that slices are written at the right place.
    val array = buff.array()
    val offset = buff.arrayOffset() + buff.position()
    val sz = read(array, offset, buff.remaining())

    // A result of -1 (end of stream) or 0 ends the loop; 0 also comes back when the buffer has no
    // space left, since read is then asked for zero bytes.
    if (sz > 0) {
      newBytesCount += sz
      buff.position(buff.position() + sz)
      // Only the bytes just read are scanned. Example: a 6-byte read containing LF advances the
      // position by 6 and stops the loop; a lone CR stops it too.
      val containLineBreak = array.asSequence().drop(offset).take(sz).any { it == CR || it == LF }
      if (containLineBreak) {
        break
      }
    } else {
      break
    }

    Thread.yield()
  } while(buff.hasRemaining())

  // Bytes from earlier passes count, even if the final read hit end of stream.
  return if (newBytesCount > 0) {
    ReadResult.NEW_DATA_ARRIVED
  } else {
    ReadResult.NOT_AVAILABLE
  }
}
