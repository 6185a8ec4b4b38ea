/*
 * Reads and rewrites an IDE VM options file, and all access to one path goes through a per-path
 * coroutine mutex. createProvider and edit both parse the file into an editor under that lock.
 * edit then runs the caller's block, strips incompatible prefixes, applies the validator's Xmx,
 * temp-system-option and notification checks, and writes the result through a temporary file moved
 * into place. Errors from validating or saving are logged, not thrown, so edit still returns a
 * provider over the edited options.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.safeAtomicMove
import com.jetbrains.toolbox.common.platform.OS
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

internal class VmOptionsManagerImpl(
    private val fileSystem: FileSystem,
    private val vmOptionsValidator: VmOptionsValidator,
) : VmOptionsManager {

    companion object {
        private const val NULL_TERMINATOR = '\u0000'
    }

    /**
     * One mutex per path, created on first use and never removed. computeIfAbsent on a
     * ConcurrentHashMap is atomic, so callers racing on a new path share one mutex.
     */
    private val fileMutexes = ConcurrentHashMap<Path, Mutex>()

    override suspend fun createProvider(path: Path): VmOptionsProvider {
        return getFileMutex(path).withLock {
            createEditor(path).asVmOptionsProvider()
        }
    }

    override suspend fun edit(
        path: Path,
        validationRules: VmOptionsManager.ValidationRules?,
        block: VmOptionsEditor.() -> Unit,
    ): VmOptionsProvider {
        return getFileMutex(path).withLock {
            val editor = createEditor(path, failIfUnreadable = true)

            // The block runs while the path's Mutex is held. That Mutex is not reentrant, so a
            // block that edits the same path through this manager would suspend forever.
            block(editor)
            validateAndSave(path = path, editor = editor, validationRules = validationRules)

            editor.asVmOptionsProvider()
        }
    }

    private fun createFromLines(lines: List<String>): IntellijVmOptionsEditor {
        return IntellijVmOptionsEditor(
            lines
                .filter {
                    if (it.isNotBlank()) {
                        val containsNotNull = it.any { char -> char != NULL_TERMINATOR }
                        if (containsNotNull) {
                            return@filter true
                        }
                    }
                    return@filter false
                }
                .map { line ->
                    val parsedLine = line
                        .trim { it.isWhitespace() || it == NULL_TERMINATOR }

                    VmOption.createVmOption(parsedLine)
                }
        )
    }

    private fun createEditor(path: Path, failIfUnreadable: Boolean = false): IntellijVmOptionsEditor {
        return try {
            val text = fileSystem.source(path).buffer().use { it.readUtf8() }
            createFromLines(text.lines())
        } catch (e: Exception) {
            // An edit of an existing file it cannot read would save over it with no options.
            if (failIfUnreadable && fileSystem.exists(path)) throw e
            // A missing file, or an unreadable one when not editing, gives an empty option list.
            IntellijVmOptionsEditor(listOf())
        }
    }

    private fun validateAndSave(
        path: Path,
        editor: VmOptionsEditor,
        validationRules: VmOptionsManager.ValidationRules?,
    ) {
        // Prefix removal runs outside the try, so an error here propagates out of edit instead of
        // being logged.
        validationRules?.incompatibleVmOptionPrefixes?.forEach {
            editor.removeOptionsByPrefix(it)
        }

        try {
            ensureCorrectSettings(
                path = path,
                editor = editor,
                validationRules = validationRules
            )
            save(editor, path)
        } catch (e: Exception) {
            // The error is swallowed, so the caller of edit cannot tell that nothing may have been
            // written.
            Logger.warn(e, "Can't validate and save vm options")
        }
    }

    private fun ensureCorrectSettings(
        path: Path,
        editor: VmOptionsEditor,
        validationRules: VmOptionsManager.ValidationRules?,
    ) {
        // Holds at most one option, the rules' defaultXmx; it is empty when there are no rules or
        // no default.
        val defaultEditor = IntellijVmOptionsEditor(
            listOfNotNull(validationRules?.defaultXmx),
        )
        vmOptionsValidator.ensureXmxOption(defaultEditor, path, editor)
        vmOptionsValidator.removeTempSystemOptions(editor)
        vmOptionsValidator.ensureIdeNotificationProperties(editor)
    }

    private fun getFileMutex(path: Path): Mutex = fileMutexes.computeIfAbsent(path) { Mutex() }

    private fun save(editor: VmOptionsEditor, path: Path) {
        fun getTempFilePath(): Path {
            val tempName = UUID.randomUUID().toString()
            // For "/opt/idea.vmoptions" the temp file is "/opt/<uuid>". For a path with no parent
            // it is "<cache>/<uuid>/idea.vmoptions", in a fresh directory.
            return path.parent?.resolve(tempName)
                ?: StandardPaths.toolboxCacheLocation.resolve(tempName).resolve(path.name)
        }

        val tempFilePath = getTempFilePath()
        tempFilePath.parent?.let { fileSystem.createDirectories(it) }

        val content = editor.toString()
        fileSystem
            .sink(tempFilePath, mustCreate = false).buffer()
            .use { it.writeUtf8(content) }

        // On Windows the existing target is deleted before the move.
        if (OS.isWindows) {
            fileSystem.delete(path)
        }

        path.parent?.let { fileSystem.createDirectories(it) }
        fileSystem.safeAtomicMove(tempFilePath, path)

        // Only the parentless case puts the temp file in its own UUID directory, and that
        // directory is deleted after the move.
        if (tempFilePath.parent != path.parent) {
            tempFilePath.parent?.let { fileSystem.delete(it) }
        }
    }
}
