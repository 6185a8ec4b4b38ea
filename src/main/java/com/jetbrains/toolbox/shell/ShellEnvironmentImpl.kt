/*
 * Keeps a list of PATH directories and finds executables in it; on macOS it also adds the PATH
 * printed by a login shell. The constructor splits the given PATH string. On macOS, init() waits
 * initialDelay, then runs the shell in the background and puts the existing directories it prints
 * ahead of the current entries. The shell's output is read on the IO dispatcher with a timeout,
 * and the shell is killed if it is still running. findExecutable tries the name as a path, then
 * each directory in order.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.platform.OS
import java.io.InputStreamReader
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class ShellEnvironmentImpl constructor(
    systemPath: String = System.getenv("PATH") ?: "",
    pathExtensions: String? = System.getenv("PATHEXT"),
    private val shellType: String = System.getenv("SHELL") ?: "bash",
    private val processBuilder: ProcessBuilder = ProcessBuilder(),
    private val initialDelay: Duration = 5.seconds,
    private val executionTimeout: Duration = 60.seconds,
    private val os: OS.Type,
    private val fileSystem: FileSystem,
    private val coroutineScope: CoroutineScope,
) : ShellEnvironment {

    /**
     * This must be declared before path and pathExtensions, because their initializers split with
     * it.
     */
    private val pathSeparator = if (os == OS.Type.Windows) ";" else ":"

    override var path: List<Path> = split(systemPath)
        private set

    /**
     * When PATHEXT is unset, four default suffixes are used; otherwise ".COM;.EXE" on Windows
     * gives [".COM", ".EXE"].
     */
    private val pathExtensions = pathExtensions?.split(pathSeparator)?.map { it.trim() } ?: listOf(".com", ".exe", ".bat", ".cmd")

    fun init() {
        if (os == OS.Type.Mac) {
            coroutineScope.launch {
                delay(initialDelay)
                // Shell entries go first so findExecutable prefers them, and distinct keeps the
                // first copy: shell [/a,/b] plus current [/b,/c] gives [/a,/b,/c].
                path = (getPathVarViaShell() + path).distinct()
            }
        }
    }

    // Splits a PATH-like string on the platform separator into trimmed paths
    private fun split(path: String) = path.split(pathSeparator).map { it.trim().toPath() }

    private fun getPathVarViaShell(): List<Path> {
        Logger.debug("PATH from shell. Toolbox PID=${com.jetbrains.toolbox.OS.PID}")

        // The -l and -i flags start a login, interactive shell, so its profile and rc files run
        // before printenv prints PATH.
        processBuilder.command(shellType, "-l", "-i", "-c", "printenv PATH")
        processBuilder.directory(StandardPaths.home.toFile())

        processBuilder.environment().let { env ->
            env["DISABLE_AUTO_UPDATE"] = "true"
            env["INTELLIJ_ENVIRONMENT_READER"] = "true"
        }
        processBuilder.redirectError(ProcessBuilder.Redirect.DISCARD)
        processBuilder.redirectInput(ProcessBuilder.Redirect.PIPE)

        val directory = processBuilder.directory()
        val command = processBuilder.command()

        Logger.debug("PATH from shell. Running: ${directory}>${command.joinToString(" ")}")

        val pathList = try {
            val process = processBuilder.start()
            // Closing stdin gives the shell end-of-file on its input.
            process.outputStream.close()
            val stdoutLines = process.readOutputLines()

            Logger.debug("PATH from shell. [printed ${stdoutLines.size} lines]")
            stdoutLines.forEachIndexed { i, line ->
                Logger.debug("PATH from shell. Line ${i+1}. [$line]")
            }

            // Blank lines are skipped; each line is split like PATH, and directories that don't
            // exist are dropped.
            stdoutLines.filter { it.isNotBlank() }
                .flatMap { line ->
                    split(line)
                }.filter {
                    fileSystem.exists(it)
                }.also { paths ->
                    Logger.info("PATH from shell. Paths:\n  ${paths.joinToString("\n  ")}")
                }

        } catch (e: Exception) {
            Logger.warn(e, "PATH from shell. Failed to get PATH from shell Toolbox PID=${com.jetbrains.toolbox.OS.PID}")
            // Any failure, including the read timeout, gives an empty list, so path keeps its
            // current entries and is only deduplicated.
            emptyList()
        }

        return pathList
    }

    /**
     * This blocks the calling thread while the read runs in a child coroutine, so the wait can be
     * bounded.
     */
    private fun Process.readOutputLines(): List<String> = runBlocking(Dispatchers.IO) {
        val processPid = pid()
        try {
            Logger.debug("PATH from shell. Shell process PID=$processPid")
            inputStream.use { input ->
                val outputLinesRead = async {
                    InputStreamReader(input, Charsets.UTF_8).readLines()
                }

                try {
                    Logger.debug("PATH from shell. Waiting for process PID=$processPid output...")
                    // After executionTimeout this throws TimeoutCancellationException, which
                    // reaches the catch in getPathVarViaShell.
                    withTimeout(executionTimeout) {
                        outputLinesRead.await()
                    }.also { Logger.debug("PATH from shell. Read process PID=$processPid output: [$it]") }
                } finally {
                    // The read job is cancelled if it hasn't finished, so runBlocking is not left
                    // waiting on it.
                    if (outputLinesRead.isCompleted.not()) {
                        Logger.debug("PATH from shell. Cancelling waiting for process PID=$processPid output...")
                        outputLinesRead.cancel()
                        Logger.debug("PATH from shell. Cancelled waiting for process PID=$processPid output.")
                    }
                }
            }
        } finally {
            // This runs on every exit path, so a shell that is still running after a read or a
            // timeout is killed.
            if (isAlive) {
                Logger.debug("PATH from shell. Shell process PID=$processPid is still alive. Destroying it...")
                destroyForcibly()
                Logger.debug("PATH from shell. Destroyed shell process PID=$processPid.")
            }
        }
    }

    override fun findExecutable(executable: String): Path? {
        val absolutePath = executable.toPath()
        // A name that already exists as a file path is returned unchanged.
        if (fileSystem.exists(absolutePath)) return absolutePath

        for (path in path) {
            if (os == OS.Type.Windows) {
                // On Windows, each suffix is tried before the bare name: "git" in C:\bin checks
                // git.com, then git.exe and so on.
                for (ext in pathExtensions) {
                    val resolve = path.resolve(executable + ext)
                    if (fileSystem.exists(resolve)) return resolve
                }
            }
            val resolve = path.resolve(executable)
            if (fileSystem.exists(resolve)) return resolve
        }
        return null
    }

    /**
     * This reads the process environment, not the path list built from the shell.
     */
    override operator fun get(name: String): String? = System.getenv(name)

    companion object
}
