/*
 * Wraps the process argument array and exposes each startup option as a property recomputed from
 * that array on every read. Switches only test whether the flag occurs anywhere, while valued
 * options take the element right after the flag through the private getArgumentValue helper,
 * optionally converting it. Some properties derive from others: isDebug is implied by isTrace, and
 * isMinimize by a complete enterprise auth request.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthRequest
import com.jetbrains.toolbox.settings.GraphicsApi
import okio.Path
import okio.Path.Companion.toPath

class CommandLine(override val arguments: Array<String>) : ApplicationStartInfo {

    override val isTrace: Boolean
        get() = arguments.contains("--trace")

    val isDebug: Boolean
        get() = isTrace || arguments.contains("--debug")

    /**
     * Starting with a complete enterprise auth request also minimizes, even without --minimize.
     */
    val isMinimize: Boolean
        get() = arguments.contains("--minimize") || enterpriseAuthRequest != null

    val isUpdateFailed: Boolean
        get() = arguments.contains("--update-failed")

    val isUninstallMode: Boolean
        get() = arguments.contains("--uninstall")

    val isInstallMode: Boolean
        get() = arguments.contains("--install")

    val isIntegrateIntoSystem: Boolean
        get() = arguments.contains("--integrate-into-system")

    val installTarget: Path?
        get() = arguments.getArgumentValue("--install-target")
            ?.nullIfBlank
            ?.toPath()

    val installSource: Path?
        get() = arguments.getArgumentValue("--install-source")
            ?.nullIfBlank
            ?.toPath()

    /**
     * Yields 0 when the flag is absent or is the last argument.
     */
    val waitForPid: Long
        get() = arguments.getArgumentValue("--wait-for-pid")?.toLong() ?: 0L

    val isSelfCheck: Boolean
        get() = arguments.contains("--self-check")

    val installCommand: String?
        get() = arguments.getArgumentValue("--install-command")

    val euaVersionAccepted: BuildNumber?
        get() = arguments.getArgumentValue("--eua-version-accepted") { BuildNumber(it ?: "0") }

    val isOnboardingFinished: Boolean
        get() = arguments.contains("--onboarding-finished")

    val copySettingsToDev: Boolean
        get() = arguments.contains("--copy-settings-to-dev")

    val isStatisticsAllowed: Boolean
        get() = arguments.contains("--statistics-allowed")

    /**
     * Absent gives null; a present value is true only for "true" in any letter case, otherwise
     * false.
     */
    val autoUpdate: Boolean?
        get() = arguments.getArgumentValue("--auto-update")?.toBoolean()

    val disableStdioLogging: Boolean
        get() = arguments.contains("--disable-stdio-logging")

    /**
     * Built only when all three valued flags have values; --enterprise-require-new-token is an
     * optional switch that defaults to false.
     */
    val enterpriseAuthRequest: EnterpriseIntelliJAuthRequest?
        get() = arguments.getArgumentValue("--enterprise-auth-token")
            ?.let {
                arguments.getArgumentValue("--enterprise-auth-callback")
                    ?.let { callbackUrl ->
                        arguments.getArgumentValue("--enterprise-auth-callback-token")
                            ?.let { token ->
                                val requireNewToken = arguments.contains("--enterprise-require-new-token")
                                EnterpriseIntelliJAuthRequest(it, callbackUrl, token, requireNewToken)
                            }
                    }
            }

    val gateway: Boolean
        get() = arguments.contains("--enable-gateway")

    /**
     * Rendering API to use
     */
    val graphicsApi: GraphicsApi?
        get() = arguments.getArgumentValue("--graphics-api") { name ->
            GraphicsApi.AVAILABLE.firstOrNull { it.name.lowercase() == name?.lowercase() }.also { res ->
                if (name != null && res == null) {
                    println("Ignoring invalid --graphics-api value: $name")
                    println("Valid values are:")
                    GraphicsApi.AVAILABLE.forEach { println("  ${it.name}") }
                }
            }
        }

    private fun Array<String>.getArgumentValue(arg: String) = getArgumentValue(arg) { it }

    /**
     * Uses only the first occurrence of the flag, so later duplicates are ignored.
     */
    private fun <T> Array<String>.getArgumentValue(arg: String, convert: (String?) -> T?): T? {
        val idx = indexOf(arg)
        // For example ["--wait-for-pid", "42"] gives idx 0 and lastIndex 1, so "42" is converted;
        // a missing flag (-1) or a flag in last position has no value and gives null.
        return if (idx in 0 until lastIndex) convert(get(idx + 1)) else null
    }

    override fun toString(): String = arguments.contentToString()
}
