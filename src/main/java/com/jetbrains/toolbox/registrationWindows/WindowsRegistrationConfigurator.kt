/*
 * Attaches a WindowsRegistrationChannelExtension to a tool's channel and, for entries Toolbox
 * manages, writes an Add/Remove Programs entry under the per-user Uninstall registry key.
 * configure chooses between two paths. For a freshly detected tool that the installed-app scanner
 * already finds, it adopts that entry without writing anything. Otherwise it reuses or generates
 * an uninstall ID and rewrites the entry's values through ensureRegistryEntry. Those values come
 * from the tool instance, the matching build in the available-tools state, the directory size, the
 * clock and the icon lookup in getIconPath. The result is a copied ToolInstance whose channel
 * holds the new extension.
 */
package com.jetbrains.toolbox.registrationWindows

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.common.datetime.toString
import com.jetbrains.toolbox.common.io.calculateSizeRecursively
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.tools.launchCommand
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithoutVersion

import java.time.format.DateTimeFormatter
import java.util.UUID

import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock

import okio.FileSystem

import org.tinylog.kotlin.Logger

/**
 * Registers the Tool on the Windows Add/Remove Programs list.
 */
internal class WindowsRegistrationConfigurator(
    private val win32Registry: Win32Registry,
    private val installedAppScanner: WindowsInstalledAppScanner,
    private val availableTools: StateFlow<AvailableTools>,
    private val clock: Clock,
    private val fileSystem: FileSystem,
) : UniversalToolConfigurator(),
    OsIntegration {
    /**
     * Returns a copy of the instance with exactly one registration extension in its channel. It
     * touches the registry only in the non-adopting branch.
     */
    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        // True only for a tool whose history marks it as Detected and records no builds, such as a
        // tool found on disk rather than installed by Toolbox.
        val justDetected = toolInstance.channel.history.source == InstallSource.Detected && toolInstance.channel.history.toolBuilds.isEmpty()
        val existingApp = installedAppScanner.findApp(toolInstance.channel.installationDirectory)
        Logger.debug("Tool '${toolInstance.channel.installationDirectory}': justDetected=$justDetected, existingApp=$existingApp")
        val extension = when {
            justDetected && existingApp != null -> {
                // Counts as managed only when the scanned entry carries a ManagedByToolbox value,
                // which ensureRegistryEntry writes. The foreign uninstall string is kept so the
                // uninstall handler can run it later.
                val managedByToolbox = existingApp.managedByToolbox != null
                Logger.debug("Tool '${toolInstance.channel.installationDirectory}': managedByToolbox=$managedByToolbox")
                WindowsRegistrationChannelExtension(
                    uninstallId = existingApp.id,
                    managedByToolbox = managedByToolbox,
                    uninstallString = existingApp.uninstallString
                )
            }

            else -> {
                // Reuse existing entry from the registry
                val uninstallId = existingApp?.id
                    // Reuse existing entry saved in our extension
                    ?: toolInstance.channel.windowsRegistrationExtension?.uninstallId
                    // Generate a new Uninstall ID
                    ?: generateUninstallId(toolInstance.tool.toolId)

                // Runs on every configure call that reaches this branch, so the registry values
                // are refreshed each time. The extension is then marked managed with no uninstall
                // string, which makes the uninstall handler delete the key instead of running an
                // uninstaller.
                ensureRegistryEntry(uninstallId, toolInstance)

                WindowsRegistrationChannelExtension(
                    uninstallId = uninstallId, managedByToolbox = true, uninstallString = null
                )
            }
        }
        // Replaces any existing registration extension in place, keeping the order of the other
        // extensions; otherwise appends the new one.
        val newChannel = if (toolInstance.channel.extensions.any { it is WindowsRegistrationChannelExtension }) {
            toolInstance.channel.copy(extensions = toolInstance.channel.extensions.map {
                if (it is WindowsRegistrationChannelExtension) {
                    extension
                } else {
                    it
                }
            })
        } else {
            toolInstance.channel.copy(extensions = toolInstance.channel.extensions + extension)
        }
        return toolInstance.copy(channel = newChannel)
    }

    /**
     * Writes each value separately under HKCU. The uninstall ID may come from the scanner's
     * existing entry, so the key can already hold values from a foreign installer.
     */
    private fun ensureRegistryEntry(uninstallId: String, toolInstance: ToolInstance) {
        Logger.debug("Updating registry entries for tool '${toolInstance.channel.installationDirectory}'")
        val hKey = Win32Registry.Hive.HKCU
        val subKey = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\$uninstallId"

        // Match the specific build of the installed tool by ID, version and build number
        val availableTool = availableTools.value.get(toolInstance.tool.toolId, toolInstance.tool.versionName, toolInstance.tool.buildNumber)

        // Version and version-dependent metadata
        win32Registry.writeValue(hKey, subKey, "DisplayVersion", toolInstance.tool.versionName)
        // The size is recomputed by walking the whole installation directory on each call and
        // stored as whole kibibytes, so a 2 GiB directory gives 2097152.
        win32Registry.writeValue(hKey, subKey, "EstimatedSize", fileSystem.calculateSizeRecursively(toolInstance.channel.installationDirectory).kibibytes.toInt())
        // Written only when this exact ID, version and build is in the available-tools state;
        // otherwise any earlier HelpLink value is left untouched.
        if (availableTool != null) {
            win32Registry.writeValue(hKey, subKey, "HelpLink", availableTool.tool.homeUrl)
        }

        // Fixed metadata
        val currentDate = clock.now().toString(windowsInstallDateFormatter)
        // Reflects the date of the latest configure call, not the first install, because this is
        // rewritten every time.
        win32Registry.writeValue(hKey, subKey, "InstallDate", currentDate)
        win32Registry.writeValue(hKey, subKey, "NoRepair", 1)
        fileSystem.getIconPath(toolInstance)?.let { iconPath ->
            win32Registry.writeValue(hKey, subKey, "DisplayIcon", iconPath)
        }
        win32Registry.writeValue(hKey, subKey, "DisplayName", displayNameWithoutVersion(toolInstance.channel, toolInstance.tool))
        win32Registry.writeValue(hKey, subKey, "InstallLocation", toolInstance.channel.installationDirectory.toString())
        // Points at the running application's own executable, not at the tool.
        win32Registry.writeValue(hKey, subKey, "ModifyPath", OS.getApplicationExecutable().toString())
        // Falls back to the fixed publisher name when the build is not found or has no vendor.
        win32Registry.writeValue(hKey, subKey, "Publisher", availableTool?.tool?.vendor?.name ?: "JetBrains s.r.o.")

        // Mark the entry as managed by Toolbox and remove uninstaller properties if present
        win32Registry.writeValue(hKey, subKey, "ManagedByToolbox", Build.buildNumber.toString())
        // Removing these matters when the key previously belonged to a foreign installer, since
        // ManagedByToolbox has just claimed it.
        win32Registry.deleteValue(hKey, subKey, "NoModify")
        win32Registry.deleteValue(hKey, subKey, "UninstallString")
    }

    /**
     * Tries, in order: the launch command's external icon path, then the launch command string
     * itself, then the only .exe directly inside the installation directory, and finally null. For
     * example, a directory holding two .exe files and no launch command yields null.
     */
    internal fun FileSystem.getIconPath(toolInstance: ToolInstance): String? {
        val launchCommand = toolInstance.launchCommand
        if (launchCommand != null) {
            val commandString = launchCommand.toString()
            // with(Win32Integration) brings the getExternalIconPathForExecutable extension into
            // scope for the command string.
            val launchCommandExternalIconPath = with(Win32Integration) { commandString.getExternalIconPathForExecutable() }
            if (launchCommandExternalIconPath != null) {
                return launchCommandExternalIconPath
            } else {
                // Try to use binary default icon
                return commandString
            }
        }

        // Fallback. Try to find main exe from the installation dir.
        val binDirFiles = list(toolInstance.channel.installationDirectory)
        val exeFiles = binDirFiles
            .filter { it.name.endsWith(".exe", ignoreCase = true) }
        // Yields null both when there is no .exe and when there are several, so either case falls
        // through to the null return.
        val mainExeCandidate = exeFiles.singleOrNull()

        // Use the main executable as a registry icon only if it is the single one.
        // Otherwise, do not specify icon and let the Windows show a generic "executable" icon in the settings.
        if (mainExeCandidate != null) {
            return mainExeCandidate.toString()
        }
        Logger.debug { "Not single .exe file: ${exeFiles.joinToString()} for tool '${toolInstance.channel.installationDirectory}'" }
        return null
    }

    /**
     * The random UUID makes every call distinct. It is called only when neither the scanner nor
     * the stored extension supplies an ID, so once saved in the extension the ID stays stable
     * across later configure calls.
     */
    internal fun generateUninstallId(toolId: ApplicationType): String = "JetBrains Toolbox ($toolId) ${UUID.randomUUID()}"

    /**
     * Produces an eight-digit year-month-day string for InstallDate.
     */
    private val windowsInstallDateFormatter = DateTimeFormatter.ofPattern("yyyyMMdd")
}
