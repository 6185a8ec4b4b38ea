/*
 * Manages per-user (HKCU) registry entries that let Windows open files with an executable under a
 * ProgID: it writes, checks and removes them, and lists the ProgID under each extension's
 * OpenWithProgids key. Each ProgID lives in two trees, Classes\<progId> and
 * Classes\Applications\<progId>. Registration and checking build the command string the same way
 * through createArgsString, so checkOpenableApp returns FULL only when every value
 * registerOpenableApp would write is present and equal. After a change,
 * notifyShellAboutChangedAssociations asks the shell to reload associations.
 */
package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.interop.Win32Shell32
import com.sun.jna.Pointer
import java.io.FileNotFoundException
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class WindowsAssociationsImpl(
    private val win32Registry: Win32Registry,
    private val win32Shell32: Win32Shell32,
    private val fileSystem: FileSystem) : WindowsAssociations {
	/**
	 * Used when args is null, so the executable receives the shell's "%1" placeholder for the
	 * opened file.
	 */
	private val defaultArgs = listOf("%1")
	/**
	 * canonicalize turns exePath into an absolute real path; if the executable is missing, only a
	 * warning is logged and no registry value is written.
	 */
	override fun registerOpenableApp(progId: String, exePath: Path, args: List<String>?, friendlyAppName: String) {
		val exeAbsolutePath = try {
			fileSystem.canonicalize(exePath)
		} catch (e: FileNotFoundException) {
			Logger.warn("Cannot register app $exePath because it doesn't exist")
			return
		}
		// Example: exe C:\T\app.exe with null args gives "C:\T\app.exe" "%1", with both parts
		// quoted.
		val command = "\"$exeAbsolutePath\" ${createArgsString(args)}"
		// The command goes into the unnamed default value of shell\open\command in both trees.
		win32Registry.writeValue(
			Win32Registry.Hive.HKCU, "SOFTWARE\\Classes\\$progId\\shell\\open\\command", "", command
		)
		win32Registry.writeValue(
			Win32Registry.Hive.HKCU, "SOFTWARE\\Classes\\Applications\\$progId\\shell\\open\\command", "", command
		)
		// FriendlyAppName is written to four keys, and checkOpenableApp reads back all four.
		win32Registry.writeValue(Win32Registry.Hive.HKCU, "SOFTWARE\\Classes\\$progId", "FriendlyAppName", friendlyAppName)
		win32Registry.writeValue(Win32Registry.Hive.HKCU, "SOFTWARE\\Classes\\$progId\\shell\\open", "FriendlyAppName", friendlyAppName)
		win32Registry.writeValue(Win32Registry.Hive.HKCU, "SOFTWARE\\Classes\\Applications\\$progId", "FriendlyAppName", friendlyAppName)
		win32Registry.writeValue(Win32Registry.Hive.HKCU, "SOFTWARE\\Classes\\Applications\\$progId\\shell\\open", "FriendlyAppName", friendlyAppName)
	}

	override fun checkOpenableApp(
		progId: String, exePath: Path, args: List<String>?, friendlyAppName: String
	): OpenableAppRegistration {
		// Counts how many of the two trees contain a subkey named progId: 0 means no registration,
		// 1 means partial, and 2 goes on to the value checks.
		val existingProgIdEntriesCount = listOf(
			win32Registry.listKeys(Win32Registry.Hive.HKCU, "SOFTWARE\\Classes").contains(progId),
			win32Registry.listKeys(Win32Registry.Hive.HKCU, "SOFTWARE\\Classes\\Applications").contains(progId)
		).count { it }
		when (existingProgIdEntriesCount) {
			0         -> return OpenableAppRegistration.NOT_REGISTERED_AT_ALL
			1         -> return OpenableAppRegistration.PARTIAL
			else -> { /* fall through */ }
		}
		// A missing executable reports NOT_REGISTERED_AT_ALL even when both keys exist, because no
		// matching command can be built.
		val exeAbsolutePath = try {
			fileSystem.canonicalize(exePath)
		} catch (e: FileNotFoundException) {
			// such app cannot be registered
			return OpenableAppRegistration.NOT_REGISTERED_AT_ALL
		}
		val command = "\"${exeAbsolutePath}\" ${createArgsString(args)}"
		// The first differing or absent value returns PARTIAL, and the remaining reads are
		// skipped.
		if (win32Registry.readValue(
				Win32Registry.Hive.HKCU, "SOFTWARE\\Classes\\$progId\\shell\\open\\command", ""
			) != command
		) return OpenableAppRegistration.PARTIAL
		if (win32Registry.readValue(
				Win32Registry.Hive.HKCU, "SOFTWARE\\Classes\\Applications\\$progId\\shell\\open\\command", ""
			) != command
		) return OpenableAppRegistration.PARTIAL
		if (win32Registry.readValue(Win32Registry.Hive.HKCU, "SOFTWARE\\Classes\\$progId", "FriendlyAppName") != friendlyAppName)
			return OpenableAppRegistration.PARTIAL
		if (win32Registry.readValue(Win32Registry.Hive.HKCU, "SOFTWARE\\Classes\\$progId\\shell\\open", "FriendlyAppName") != friendlyAppName)
			return OpenableAppRegistration.PARTIAL
		if (win32Registry.readValue(Win32Registry.Hive.HKCU, "SOFTWARE\\Classes\\Applications\\$progId", "FriendlyAppName") != friendlyAppName)
			return OpenableAppRegistration.PARTIAL
		if (win32Registry.readValue(
				Win32Registry.Hive.HKCU, "SOFTWARE\\Classes\\Applications\\$progId\\shell\\open", "FriendlyAppName"
			) != friendlyAppName
		) return OpenableAppRegistration.PARTIAL
		return OpenableAppRegistration.FULL
	}

	/**
	 * Removes both trees with all their subkeys; OpenWithProgids entries under extensions stay
	 * until removeAppFromExtensionHandlers deletes them.
	 */
	override fun deregisterOpenableApp(progId: String) {
		win32Registry.deleteKeyRecursively(
			Win32Registry.Hive.HKCU, "SOFTWARE\\Classes\\Applications\\$progId"
		)
		win32Registry.deleteKeyRecursively(
			Win32Registry.Hive.HKCU, "SOFTWARE\\Classes\\$progId"
		)
	}

	override fun addAppToExtensionHandlers(progId: String, extensionWithoutDot: String) {
		// The ProgID is stored as a value name with empty data, one value per extension.
		win32Registry.writeValue(
			Win32Registry.Hive.HKCU,
			"SOFTWARE\\Classes\\.$extensionWithoutDot\\OpenWithProgids",
			progId,
			""
		)
	}

	/**
	 * Only checks that the value exists; its data is not compared.
	 */
	override fun checkExtensionHandler(progId: String, extensionWithoutDot: String): Boolean {
		val registryValue = win32Registry.readValue(
			Win32Registry.Hive.HKCU, "SOFTWARE\\Classes\\.$extensionWithoutDot\\OpenWithProgids", progId
		)
		return registryValue != null
	}

	override fun removeAppFromExtensionHandlers(progId: String, extensionWithoutDot: String) {
		win32Registry.deleteValue(
			Win32Registry.Hive.HKCU,
			"SOFTWARE\\Classes\\.$extensionWithoutDot\\OpenWithProgids",
			progId
		)
	}

	override fun notifyShellAboutChangedAssociations() {
		val nullptr: Pointer = Pointer.createConstant(0)
		// SHCNE_ASSOCCHANGED, SHCNF_IDLIST
		win32Shell32.SHChangeNotify(
			0x08000000, 0, nullptr, nullptr
		)
	}

	/**
	 * Quotes each argument and joins them with spaces, so ["-x","%1"] becomes "-x" "%1"; an empty
	 * list gives an empty string and leaves a trailing space after the executable in the command.
	 */
	internal fun createArgsString(args: List<String>?): String {
		return args?.joinToString(" ") { "\"$it\"" } ?: defaultArgs.joinToString(" ") { "\"$it\"" }
	}
}
