/*
 * Locates the askpass helper executable by probing candidate paths through the injected okio
 * FileSystem. The first probe is next to the application executable reported by
 * OSIntegrationManager. Only when TestUtil allows lookup does it fall back to three paths under a
 * checkout root, tried in fixed order. The first existing path is returned; if none exists, an
 * IllegalStateException is thrown.
 */
package com.jetbrains.toolbox.opensshAskpass

import com.jetbrains.toolbox.TestUtil
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.integration.OSIntegrationManager
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.tinylog.kotlin.Logger

class AskpassScriptDeployer(
    private val osIntegrationManager: OSIntegrationManager,
    private val fileSystem: FileSystem,
) {

    /**
     * Resolved on first read, so a failed search throws at that access rather than at
     * construction, and a found path is reused afterwards.
     */
    val askpassExecutableLocation by lazy {
        getAskpassExeLocation(fileSystem)
    }

    // We expect two placement scenarios:
    // 1. Near the Toolbox binary (for production)
    // 2. In app checkout with build in default locations (for dev)
    private fun getAskpassExeLocation(fs: FileSystem): Path {
        // Windows executables need the .exe suffix, so the same name is probed everywhere as
        // askpass.exe there and askpass elsewhere.
        val exeName = if (OS.isWindows()) "askpass.exe" else "askpass"

        val appFile = osIntegrationManager.applicationExecutable
        val appDir = appFile.parent
        // An executable path without a parent only logs a warning and falls through to the
        // checkout lookup.
        if (appDir == null) {
            Logger.warn("Cannot resolve parent of the application file $appFile")
        } else {
            val inAppDir = appDir.resolve(exeName)
            if (fs.exists(inAppDir)) {
                return inAppDir
            }
            Logger.info("Didn't find $exeName near the application file (in $appDir)")
        }

        // Without lookup permission, a miss next to the application is fatal and the checkout
        // fallbacks are skipped.
        if (!TestUtil.isLookupAllowed) {
            throw IllegalStateException("Failed to locate $exeName executable")
        }

        // A null checkout root is treated the same as a missing file, so the search moves on to
        // the next candidate.
        val inAppBinDir = TestUtil.resolveFromCheckoutRootOrNull("build/bin/$exeName")?.toOkioPath()
        if (inAppBinDir != null && fs.exists(inAppBinDir)) {
            return inAppBinDir
        }
        Logger.info("Didn't find $exeName in inAppBinDir $inAppBinDir")

        val inNativeBinDir =
            TestUtil.resolveFromCheckoutRootOrNull("native/build/cmake-askpass/$exeName")?.toOkioPath()
        if (inNativeBinDir != null && fs.exists(inNativeBinDir)) {
            return inNativeBinDir
        }
        Logger.info("Didn't find $exeName in inNativeBinDir $inNativeBinDir")

        val inAppTestDir = TestUtil.resolveFromCheckoutRootOrNull("build/test/$exeName")?.toOkioPath()
        if (inAppTestDir != null && fs.exists(inAppTestDir)) {
            return inAppTestDir
        }
        Logger.info("Didn't find $exeName in inAppTestDir")

        throw IllegalStateException("Failed to locate $exeName executable")
    }
}
