/*
 * Prepares the environment a child process will inherit by editing the map that a ProcessBuilder
 * hands out. On Linux, variables saved under the JETBRAINS_TOOLBOX_ prefix are turned back into
 * their plain names or removed. On Windows, the map is replaced by the current user's environment
 * when it can be read. Afterwards the version, an agent flag and the caller's extra variables are
 * written, in that order, so later writes win.
 */
package com.jetbrains.toolbox.interop.processes

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.Win32Integration
import java.util.concurrent.CancellationException
import org.tinylog.kotlin.Logger

object ProcessRunnerEnvironment {
    private const val prefix = "JETBRAINS_TOOLBOX_"
    private const val JETBRAINS_TOOLBOX_AGENT = "JETBRAINS_TOOLBOX_AGENT"
    private const val UNSET_ENV_VAR_MAGIC_VALUE = "toolboxvarunset0a732ef1e2b11070e7ee9dfcb89ee6e34"

    /**
     * Walks a copy of the key list because entries are removed and added while looping. Example:
     * JETBRAINS_TOOLBOX_FOO=bar drops that key and sets FOO=bar; if the value equals the marker
     * constant, FOO is removed instead.
     */
    private fun MutableMap<String, String>.unsetCustomizedEnvironmentVariables() {
        keys.toList().forEach { prefixedName ->
            if (prefixedName.startsWith(prefix)) {
                val value = this[prefixedName].orEmpty()
                remove(prefixedName)
                val normalizedName = prefixedName.removePrefix(prefix)
                if (value == UNSET_ENV_VAR_MAGIC_VALUE) {
                    Logger.info("Unsetting environment variable $normalizedName")
                    remove(normalizedName)
                } else {
                    Logger.info("Restoring environment variable $normalizedName to its original value $value")
                    this[normalizedName] = value
                }
            }
        }
    }

    fun prepareUserEnvironment(
        builder: ProcessBuilder,
        os: OS.Type,
        additionalEnvironment: Map<String, String>
    ): Map<String, String> {
        val env = builder.environment()
        when (os) {
            OS.Type.Linux,
            -> {
                env.unsetCustomizedEnvironmentVariables()
            }

            OS.Type.Windows,
            -> {
                // cancellation is propagated, any other failure is only logged
                val result = try {
                    Result.success(Win32Integration.getCurrentUserEnvironment())
                } catch (c: CancellationException) {
                    throw c
                } catch (t: Throwable) {
                    Result.failure(t)
                }
                // Keys missing from the user environment are dropped first, so the map ends up
                // holding exactly the user's variables; on failure the inherited map is left
                // unchanged.
                result.onSuccess { currentEnv ->
                    (env.keys - currentEnv.keys).forEach { env.remove(it) }
                    currentEnv.forEach { (key, value) -> env[key] = value }
                    env += currentEnv
                }.onFailure {
                    Logger.error(it, "Win32Integration::getCurrentUserEnvironment: ${it.message}")
                }
            }

            else -> Unit
        }

        env["TOOLBOX_VERSION"] = Build.buildNumber.value

        if (Build.isAgent) {
            env[JETBRAINS_TOOLBOX_AGENT] = "true"
        }

        // Applied last, so caller values override everything above, TOOLBOX_VERSION included.
        env += additionalEnvironment

        return env
    }
}
