package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.parseDesktopFile
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger
import java.io.IOException

/**
 * Finds installations through .desktop launchers. Every path found gets priority 0.
 */
internal class LinuxDesktopFileScanner(private val fileSystem: FileSystem) : LocalToolPathProvider {

    override val pathsToScan: List<PathToScan> get() {
        val pathsToScan = mutableListOf<PathToScan>()
        val desktopFileParentPaths = getDesktopFileParentPaths()
        desktopFileParentPaths
            .forEach { parentDir ->
                Logger.debug("Looking for .desktop files in '$parentDir'")
                // Directories that are missing or can't be listed give null and are skipped.
                fileSystem.listOrNull(parentDir)?.forEach { maybeDesktopFile ->
                    if (maybeDesktopFile.name.endsWith(".desktop")) {
                        Logger.trace("Parsing .desktop file '$maybeDesktopFile'")
                        try {
                            val properties = fileSystem.parseDesktopFile(maybeDesktopFile)

                            val wmClass = properties["StartupWMClass"]
                            // Only launchers whose StartupWMClass starts with "jetbrains-" count.
                            // A missing key is skipped too.
                            if (wmClass?.startsWith("jetbrains-") != true) {
                                return@forEach
                            }

                            val installationPath = guessInstallationPath(properties) ?: return@forEach
                            Logger.debug("Found installation path '$installationPath' in .desktop file '$maybeDesktopFile'")

                            pathsToScan += PathToScan(installationPath, 0)
                        } catch (e: IOException) {
                            Logger.warn("Couldn't parse .desktop file '$maybeDesktopFile': ${e.message}")
                        } catch (e: Exception) {
                            Logger.error(e, "Couldn't parse .desktop file '$maybeDesktopFile'")
                        }
                    }
                }
            }
        return pathsToScan
    }

    /**
     * A set, so a directory listed more than once is scanned only once.
     */
    private fun getDesktopFileParentPaths(): Set<Path> {
        val desktopFileParentPaths = mutableSetOf<Path>()
        desktopFileParentPaths.addAll(StandardPaths.applicationDirs)

        val gnomeApps = StandardPaths.home.resolve(".gnome/apps")
        if (fileSystem.exists(gnomeApps)) {
            desktopFileParentPaths.add(gnomeApps)
        }
        return desktopFileParentPaths
    }

    /**
     * Tries to locate the installation folder, either by extracting the path from the 'Exec' property,
     * or using the 'Icon' property if the first method fails.
     *
     * The parent folder of the found file is returned; if that folder is named 'bin', its parent is returned instead.
     */
    private fun guessInstallationPath(desktopFileProperties: Map<String, String>): Path? {
        val execString = desktopFileProperties["Exec"]?.let {
            // Such Exec lines don't start with the executable path, so Exec is ignored and the
            // Icon path is used instead.
            if (it.startsWith("env BAMF_DESKTOP_FILE_HINT=")) {
                return@let null
            }

            it.trim()
        }

        val pathFromExec = execString?.let { unescapeDesktopEntry(it) }?.let { extractPathFromExec(it) }
        val parentFromIcon = desktopFileProperties["Icon"]?.let { iconProperty ->
            unescapeDesktopEntry(iconProperty).toPath()
        }

        // The Exec path takes priority over the Icon path

        val referenceFile = (pathFromExec?.takeIf { it.isAbsolute } ?: parentFromIcon) ?: return null
        val parent = referenceFile.parent ?: return null
        // "/opt/idea/bin/idea.sh" gives "/opt/idea", while "/opt/idea/idea.sh" gives the same
        // folder directly.
        if (parent.name == "bin") return parent.parent
        return parent
    }

    /**
     * Unescapes the reserved escape sequences `\s`, `\n`, `\t`, `\r` and `\\`; any other escaped character is dropped.
     *
     * This method doesn't account for field codes like `%f` or `%u`.
     */
    private fun unescapeDesktopEntry(entry: String): String {
        val sb = StringBuilder()
        var shouldUnescape = false
        for (c in entry) {
            if (shouldUnescape) {
                shouldUnescape = false
                when (c) {
                    's' -> sb.append(' ')
                    'n' -> sb.append('\n')
                    't' -> sb.append('\t')
                    'r' -> sb.append('\r')
                    '\\' -> sb.append('\\')
                }
                continue
            }

            if (c == '\\') {
                shouldUnescape = true
                continue
            }

            sb.append(c)
        }
        return sb.toString()
    }

    /**
     * Simple Exec-string parser that locates a path by landmarking either the first space (meaning it's the beginning of an arg string)
     * or the second time it encounters a quote, which signals the end of an escaped string.
     */
    private fun extractPathFromExec(unescapedExecString: String): Path? {
        val sb = StringBuilder()
        if (unescapedExecString.isBlank()) return null
        val startsWithQuotation = unescapedExecString[0] == '"'
        var shouldUnescape = false
        // The opening quote is dropped so the loop stops at the closing one. "\"/opt/my
        // ide/idea.sh\" %u" gives "/opt/my ide/idea.sh". Without a quote, the loop stops at the
        // first space. A missing closing quote takes the rest of the line.
        val execStringWithoutOpenQuotation = if (startsWithQuotation) unescapedExecString.substring(1) else unescapedExecString
        for (c in execStringWithoutOpenQuotation) {
            // already unescaped
            if (shouldUnescape) {
                shouldUnescape = false
                sb.append(c)
                continue
            }

            if (c == '\\') {
                shouldUnescape = true
                continue
            }

            if (startsWithQuotation && c == '"') break
            if (!startsWithQuotation && c == ' ') break
            sb.append(c)
        }

        return sb.toString().let { it.toPath() }
    }
}
