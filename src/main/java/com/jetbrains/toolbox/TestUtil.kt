/*
 * Locates development-time resources in two ways: an agent path read from a system property, and a
 * file found by walking up from the working directory. Both first call assertNotMainThread. The
 * directory walk also requires isLookupAllowed.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import java.nio.file.Files
import java.nio.file.Path
import org.tinylog.kotlin.Logger

internal object TestUtil {
    /**
     * True on snapshot builds, or when ALLOW_CHECKOUT_ROOT_LOOKUP is "1" as either a system
     * property or an environment variable. It is evaluated once, when the object initializes.
     */
    val isLookupAllowed =
        Build.isSNAPSHOT() || System.getProperty("ALLOW_CHECKOUT_ROOT_LOOKUP") == "1" || System.getenv("ALLOW_CHECKOUT_ROOT_LOOKUP") == "1"

    val localAgentPath: Path?
        get() {
            assertNotMainThread("java.nio.file.Files.exists()")
            // An unset or blank property yields null.
            return System.getProperty("toolbox.local.agent.path")?.takeIf { it.isNotBlank() }?.let { Path.of(it) }
        }

    fun resolveFromCheckoutRootOrNull(relativePathToCheck: String): Path? {
        assertNotMainThread("java.nio.file.Files.exists()")

        // require throws IllegalArgumentException when lookup is not allowed.
        require(isLookupAllowed) { "Must operate on snapshot builds or have env var 'ALLOW_CHECKOUT_ROOT_LOOKUP' set to '1'" }

        val startPoint = Path.of(System.getProperty("user.dir"))
        Logger.debug("user.dir=$startPoint")
        var current = startPoint

        // Checks the start directory, then each ancestor in turn, so the nearest match wins. At
        // the root, parent is null and the loop breaks.
        while (true) {
            val check = current.resolve(relativePathToCheck)
            if (Files.exists(check)) {
                Logger.debug("found $relativePathToCheck at $check")
                return check
            }

            current = current.parent ?: break
        }

        Logger.debug("Didn't find $relativePathToCheck starting from $startPoint")
        return null
    }

}
