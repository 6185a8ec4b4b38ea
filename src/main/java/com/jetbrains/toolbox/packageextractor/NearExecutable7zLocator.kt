/*
 * Finds 7z.exe by checking the application directory first and then the JVM's working directory,
 * and throws if neither has it.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.WellKnownPaths
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

class NearExecutable7zLocator(
    private val fileSystem: FileSystem,
    private val wellKnownPaths: WellKnownPaths
) : SevenZipLocator {

    /**
     * The lookup runs again on every read, so adding or removing the file changes later results.
     */
    override val executablePath: Path
        get() {
            val inAppDir = wellKnownPaths.applicationDir / "7z.exe"
            if (fileSystem.exists(inAppDir)) return inAppDir
            val inUserDir = System.getProperty("user.dir").toPath() / "7z.exe"
            if (fileSystem.exists(inUserDir)) return inUserDir
            error("Failed to find 7zip executable")
        }
}
