/*
 * Tracks whether the user has accepted the current end-user agreement. The agreement text is read
 * once from a classpath resource, and its first line gives the agreement's version. The accepted
 * getter compares the major part of that version with the last accepted version, which is stored
 * in Java preferences and also written to the Windows registry on Windows. Setting accepted to
 * false deletes the registry value and calls the exit callback.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.intellij.JavaPreferences
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import org.tinylog.kotlin.Logger
import java.io.InputStream
import kotlin.system.exitProcess
import kotlin.text.Charsets

class EndUserAgreementManagerImpl(
    private val config: EuaConfig,
    private val javaPreferences: JavaPreferences,
    private val exitCallback: () -> Unit = { exitProcess(1) },
) : EndUserAgreementManager {

    // Read once on first access as UTF-8; if the resource cannot be found, the text is an empty
    // string.
    override val euaText: String by lazy {
        val resourceAsStream: InputStream? =
            Thread.currentThread().getContextClassLoader().getResourceAsStream(config.fileName)
        resourceAsStream?.use { inputStream ->
            String(
                inputStream.readAllBytes(),
                Charsets.UTF_8
            )
        } ?: ""
    }

    // The first line of the agreement holds its version wrapped in an HTML comment.
    private val actualVersion: BuildNumber by lazy {
        // An empty text skips parsing and uses BuildNumber.ZERO.
        if (euaText.isEmpty())
            BuildNumber.ZERO
        else {
            val firstLine: String = euaText.reader().use { it.buffered().readLine() }
            // For example, a first line "<!-- 2.1 -->" becomes "2.1" after both replacements and
            // the trim.
            val replaced = firstLine.replace("<!-- ", "").replace(" -->", "")
            BuildNumber(replaced.trim())
        }
    }
    private val EUA_REGISTRY_PATH_RESHARPER = "SOFTWARE\\JetBrains\\Platform"

    override var accepted: Boolean
        get() {
            val actual = actualVersion.majorVersion()
            val lastAcceptedMajor = BuildNumber(lastAccepted).majorVersion()
            val actualInt = actual.toIntOrNull()
            val lastAcceptedInt = lastAcceptedMajor.toIntOrNull()
            // Both major parts are compared as integers when both parse, and as strings otherwise;
            // integers matter because "10" <= "9" is true as strings but 10 <= 9 is false.
            return if (actualInt != null && lastAcceptedInt != null) {
                actualInt <= lastAcceptedInt
            } else {
                actual <= lastAcceptedMajor
            }
        }
        set(value) {
            // On refusal, the registry value is removed before the exit callback runs, and the
            // default callback ends the process with status 1.
            if (!value) {
                Logger.error("Privacy Policy not accepted! Exiting immediately")
                if (OS.isWindows()) {
                    Win32Integration.deleteRegValue(
                        Win32Registry.Hive.HKCU,
                        EUA_REGISTRY_PATH_RESHARPER,
                        config.registryKeyName
                    )
                }
                exitCallback()
            }

            // Accepting stores the current agreement version through the lastAccepted setter.
            lastAccepted = actualVersion.value
        }

    override var lastAccepted: String
        get() {
            // Falls back to "0" when nothing is stored yet.
            return javaPreferences.read("privacy_policy", config.javaPrefsKeyName) ?: "0"
        }
        set(value) {
            Logger.info("Privacy Policy accepted, storing on local machine")
            val actualValue = value
            // Written to preferences on every platform, and also to the registry under HKCU on
            // Windows only.
            javaPreferences.write("privacy_policy", config.javaPrefsKeyName, actualValue)
            if (OS.isWindows()) {
                Win32Integration.writeRegValue(
                    Win32Registry.Hive.HKCU,
                    EUA_REGISTRY_PATH_RESHARPER,
                    config.registryKeyName,
                    actualValue
                )
            }
        }
}
