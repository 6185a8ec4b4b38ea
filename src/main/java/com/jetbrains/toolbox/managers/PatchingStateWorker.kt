/*
 * Builds a patched copy of a tool installation in a fresh temporary directory and reports the
 * outcome as a channel event. handle creates the directory and calls execute, which wipes it,
 * copies the installed base image into it and applies each downloaded patch in list order.
 * applyPatch checks the patch, finds a Java binary, fills placeholders in the patch command and
 * runs it as an external process. Stop-word filters on stdout and stderr set a shared flag that
 * fails the patch. If any step throws, handle deletes the directory and returns PatchingFailed.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.feed.PatchFormat
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.interop.logOutput
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolPatch
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlin.text.RegexOption
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.yield
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * Worker for the Patching channel state; it keeps no state between calls apart from its injected
 * file, temp-directory and shell helpers.
 */
internal class PatchingStateWorker(
    private val fileSystem: FileSystem,
    private val fileUtils: FileUtils,
    private val shellEnvironment: ShellEnvironment
) : ChannelStateWorker<ChannelState.Patching> {

    /**
     * Tells the channel machinery which state class this worker accepts.
     */
    override val state = ChannelState.Patching::class

    override suspend fun handle(state: ChannelState.Patching): ChannelEvent {
        // The temporary directory is named after the build id and becomes the patched result on
        // success.
        val tmpDir = fileUtils.createTempDirectory(state.build.build.id.value)
        return try {
            execute(
                state.toToolInstance(),
                state.patches,
                tmpDir
            )
            ChannelEvent.PatchingSuccessful(tmpDir)
        } catch (e: Exception) {
            // A cleanup failure is only logged, so the original error still decides the returned
            // event.
            runCatching { fileSystem.deleteRecursively(tmpDir) }
                .onFailure { Logger.warn(it, "Failed to delete $tmpDir") }
            // CancellationException is also an Exception, so cancellation lands here; after
            // cleanup, ensureActive rethrows it instead of reporting an ordinary patch failure.
            currentCoroutineContext().ensureActive()
            Logger.error(e, "Failed to apply patch: ${e.message}")
            ChannelEvent.PatchingFailed
        }
    }

    /**
     * 1. Copy existing installation to the target directory.
     * 2. Apply patch to new directory
     *
     * @param baseImage the image that patch should be applied to
     * @param downloadedPatches patches downloaded earlier ready for processing
     * @param targetDirectory the resulting directory. It must differ from the original installation directory
     */
    suspend fun execute(
        baseImage: ToolInstance,
        downloadedPatches: List<Pair<ToolPatch, Path>>,
        targetDirectory: Path
    ) {
        Logger.debug("Using $baseImage as base")

        val baseImagePath = baseImage.channel.installationDirectory
        // Without this guard, the recursive delete below would erase the live installation.
        if (baseImagePath == targetDirectory) errorResult("Cannot patch into existing feed item!")

        val cannotCleanInstallDirMessage = "Failed to clean $targetDirectory"
        try {
            // Clears whatever is already at the target, so the copy starts from an empty location.
            fileSystem.deleteRecursively(targetDirectory)
        } catch (t: Throwable) {
            errorResult("$cannotCleanInstallDirMessage: ${t.message}", t)
        }

        Logger.debug("Copying base image to $targetDirectory")
        fileSystem.copyRecursively(baseImagePath, targetDirectory)
        Logger.debug("Applying patches to $targetDirectory")
        // Patches are applied one after another to the same directory, so each one works on the
        // output of the one before it.
        downloadedPatches.forEach { (patch, patchedZip) ->
            applyPatch(baseImage, targetDirectory, patch, patchedZip)
        }
    }

    private suspend fun applyPatch(baseImage: ToolInstance, installDir: Path, patch: ToolPatch, patchFile: Path) {
        Logger.info("Patching $installDir with $patch downloaded to $patchFile")
        val command = patch.command
        if (command.isEmpty()) {
            Logger.error("Failed to read patch command form JSON")
            errorResult("Failed to read patch command form JSON")
        }

        if (patch.type != PatchFormat.IntelliJ) {
            errorResult("Unsupported patch type: ${patch.type}")
        }

        val cannotFindJavaMessage = "Java not found from $baseImage"
        val javaPath = try {
            baseImage.resolveJavaPath()
        } catch (t: Throwable) {
            errorResult("$cannotFindJavaMessage: ${t.message}", t)
        }

        // Placeholders are replaced with canonical paths, so the patch process gets absolute paths
        // whatever its working directory is.
        val patchFileCanonicalPathString = fileSystem.canonicalize(patchFile).toString()
        val installDirCanonicalPathString = fileSystem.canonicalize(installDir).toString()
        val javaPathCpString = fileSystem.canonicalize(javaPath).toString()

        // Each token is substituted independently; for example, ["%JAVA_PATH%", "-jar",
        // "%PATCH_FILE%"] becomes the Java path followed by two arguments, with the patch file
        // path in the last one.
        val tokenizedCommand = command.map {
            it.replace("%JAVA_PATH%", javaPathCpString)
                .replace("%PATCH_FILE%", patchFileCanonicalPathString)
                .replace("%INSTALL_DIRECTORY%", installDirCanonicalPathString)
        }
        val args = tokenizedCommand.drop(1)
        // The first token is the program and the rest are its arguments; the earlier empty-command
        // check keeps first() from failing.
        val patchCommandName = tokenizedCommand.first()
        // A first token that names an existing file is used directly; otherwise it is looked up
        // through the shell environment.
        val patchCommandPath = (patchCommandName.toPath()
            .takeIf { fileSystem.exists(it) }
            ?: shellEnvironment.findExecutable(patchCommandName)
            ?: errorResult("Can't find patch command $patchCommandName"))

        // Gives cancellation a chance before the external process is started.
        yield()

        // Set from either stream's callback and read only after the process has returned.
        var containsStopWords = false
        val cannotApplyPatchMessage = "Failed to apply $patch"
        try {
            // The command's parent directory is used as the working directory; it is null for a
            // path that has no parent.
            Processes.executeProcessAndWait(
                patchCommandPath.toFile(),
                args,
                patchCommandPath.parent?.toFile(),
                logOutput(ProcessOutputHandler.ReadLineByLine(stopWordsFilter(patch, StopWordsStream.STDOUT) {
                    containsStopWords = true
                })),
                logOutput(ProcessOutputHandler.ReadLineByLine(stopWordsFilter(patch, StopWordsStream.STDERR) {
                    containsStopWords = true
                })),
            )
        } catch (t: Throwable) {
            errorResult("$cannotApplyPatchMessage: ${t.message}", t)
        }

        Logger.debug("Patch $patch application process finished")
        if (containsStopWords) {
            errorResult("Patch process failed with a stop word")
        }

        yield()
    }

    /**
     * Returns the stop words configured for the given output stream of the patch
     */
    private fun assertStopWords(
        item: ToolPatch,
        stream: StopWordsStream
    ): List<String> = when (stream) {
        StopWordsStream.STDERR -> item.asserts?.stopwords?.stderr
        StopWordsStream.STDOUT -> item.asserts?.stopwords?.stdout
    }.orEmpty()

    /**
     * Search the output log if stop words are present
     */
    private fun stopWordsFilter(
        item: ToolPatch,
        stream: StopWordsStream,
        registerSignal: () -> Unit
    ): (String) -> Unit {
        val stopWords = assertStopWords(item, stream)
        if (stopWords.isEmpty()) {
            // With no stop words configured, output lines are ignored.
            return {}
        }

        // Each stop word is read as a regex and wrapped in a group; for example, "error" and
        // "fail(ed)?" become "(error)|(fail(ed)?)", which matches "ERROR: x" because matching
        // ignores case.
        val commonRegex = stopWords.joinToString("|") { "($it)" }

        Logger.debug("Expression $stream $commonRegex")
        val expression = commonRegex.toRegex(RegexOption.IGNORE_CASE)
        return { msg: String ->
            if (expression.containsMatchIn(msg)) {
                registerSignal()
                Logger.warn("Detected stop word in patcher process output: $msg")
            }
        }
    }

    /**
     * The tool's configured javaPath, resolved against the installation directory, takes priority;
     * a recursive search is the fallback.
     */
    private fun ToolInstance.resolveJavaPath(): Path {
        val javaPathRaw = tool.javaPath
        if (javaPathRaw != null) {
            val supposedJavaPath = channel.installationDirectory.resolve(javaPathRaw)
            if (fileSystem.exists(supposedJavaPath)) return supposedJavaPath
        }

        val javaBinDirToLookFor = findJava(channel.installationDirectory)
        if (javaBinDirToLookFor != null) {
            if (fileSystem.exists(javaBinDirToLookFor)) return javaBinDirToLookFor
        }

        error("Patch failed. JRE not found")
    }

    private fun findJava(dir: Path): Path? {
        // On Windows the executable is named java.exe.
        val filename = if (OS.isWindows) "java.exe" else "java"
        // Returns the first regular file with the expected name found while walking the whole
        // installation tree.
        return fileSystem.listRecursively(dir)
            .filter {
                it.name == filename &&
                        fileSystem.metadata(it).isRegularFile
            }
            .firstOrNull()
            ?: return null
    }


    /**
     * Selects which of the patch's stop-word lists applies to a process output stream.
     */
    private enum class StopWordsStream {
        STDOUT,
        STDERR
    }
}
