package com.jetbrains.toolbox

import java.io.File

import org.tinylog.kotlin.Logger

/**
 * Uses regular expressions to parse a file that contains the distribution info.
 */
internal data class RegexLinuxDistroInfoProvider(
    private val path: String,
    private val idPattern: Regex,
    private val versionIdPattern: Regex,
    private val prettyNamePattern: Regex?,
    private val longerPrettyName: Regex?
) {
    /**
     * Collects the distribution information from the file. It goes over the lines in the file and applies
     * all the regexes. Extract id, version, name and pretty name and returns them in a [LinuxDistro] instance.
     *
     * @return the distribution information, or null if the file does not exist or cannot be read.
     */
    fun collectDistroInfo(): LinuxDistro? {
        val file = File(this.path)
        if (file.exists()) {
            try {
                val lines = file.readLines()
                // Each field comes from the first line its regex matches; a missing id becomes
                // "unknown", missing version and name become empty.
                val id = lines.firstNotNullOfOrNull { extractId(it) } ?: "unknown"
                val version = lines.firstNotNullOfOrNull { extractVersion(it) } ?: ""
                val name = lines.firstNotNullOfOrNull { extractName(it) } ?: ""
                // Pretty name falls back to the plain name, so it is empty only when neither
                // matched.
                val prettyName = lines.firstNotNullOfOrNull { extractPrettyName(it) } ?: name
                val distro = LinuxDistro(id, version, name, prettyName)
                Logger.info("Linux distribution according to ${this.path}: $distro")
                return distro
            } catch (e: Exception) {
                // silent catch
            }
        }
        // Reached when the file is missing or reading it threw.
        return null
    }

    fun extractId(line: String) = match(line, idPattern)

    fun extractVersion(line: String) = match(line, versionIdPattern)

    fun extractName(line: String) = match(line, prettyNamePattern)

    fun extractPrettyName(line: String) = match(line, longerPrettyName)

    private fun match(line: String, regex: Regex?): String? {
        // Only capture group 1 is returned; a null regex, no match, or a regex without that group
        // all give null.
        return regex?.find(line)?.groupValues?.getOrNull(1)
    }
}
