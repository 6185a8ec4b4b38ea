/*
 * Keeps an installed app's Windows Open With registration and its per-extension handler entries in
 * line with settings and feed data. ensureAppAndAssociationsRegistered runs the check first and
 * then registers or deregisters depending on the CheckResult it gets. Whether the app should open
 * files is the settings flag ANDed with the stored flag, and the feed lambda is used only when the
 * stored flag is null. Extensions come from the stored set or, when it is null, from the feed
 * lambda. Register and deregister both finish with one shell notification, and path resolution
 * must run off the main thread.
 */
package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.io.getPathUnderRootDirectory
import okio.Path
import okio.Path.Companion.toOkioPath
import org.tinylog.kotlin.Logger

/**
 * Without a command, it lists installDir for names ending in ".exe" and returns a result only if
 * exactly one matches. Zero matches, several matches or a null listing all give null; for example,
 * a directory holding app.exe and helper.exe yields null. With a command, the result comes from
 * getPathUnderRootDirectory and no listing happens.
 */
private fun calculateExePath(command: Path?, installDir: Path): Path? {
    // The guard exists because listFiles below touches the file system, so every caller of
    // register, check or ensure must run on a background thread.
    assertNotMainThread(reason = "java.io.File.listFiles()")
    return if (command != null) {
        getPathUnderRootDirectory(command.toFile(), "").toOkioPath()
    } else {
        installDir.toFile().listFiles { f -> f.name.endsWith(suffix = ".exe") }?.singleOrNull()?.toOkioPath()
    }
}

private fun WindowsAssociations.registerAppAndAssociations(
    createFileAssociationsFromSettings: Boolean,
    progId: String,
    command: Path?,
    installDir: Path,
    existingAddToOpenWith: Boolean?,
    existingFileExtensions: Set<String>?,
    argsForOpenWith: List<String>?,
    friendlyAppName: String,
    extensionsFromFeed: () -> Set<String>,
    addToOpenWithFromFeed: () -> Boolean
) {
    // The && short-circuits, so with settings off the feed lambda is never called. With settings
    // on, a stored null and a feed value of true, the result is true.
    val addToOpenWith = createFileAssociationsFromSettings && (existingAddToOpenWith ?: addToOpenWithFromFeed())
    if (!addToOpenWith) {
        Logger.info(
            "App ($installDir) and its supported file extensions aren't registered because this app shouldn't open " +
                    "files (settings: $createFileAssociationsFromSettings, from feed: ${existingAddToOpenWith == null})"
        )
        // Nothing is removed on this path; stale entries are only cleared through
        // deregisterAppAndAssociations.
        return
    }

    val exePath = calculateExePath(command, installDir)
    if (exePath == null) {
        Logger.warn(
            "Can't calculate exe path for '$installDir', skipping registering app and associations"
        )
        // Returning here before any write means a missing exe leaves existing registry state
        // untouched.
        return
    }

    registerOpenableApp(progId, exePath, argsForOpenWith, friendlyAppName)

    // A stored set wins even when it is empty, in which case only the app entry is written.
    val fileExtensions = existingFileExtensions ?: extensionsFromFeed()
    for (extensionWithoutDot in fileExtensions) {
        addAppToExtensionHandlers(progId, extensionWithoutDot)
    }

    // Called once after all extensions rather than per extension.
    notifyShellAboutChangedAssociations()
    Logger.info(
        "App ($installDir) and ${fileExtensions.size} file association(s) " +
                "(from feed: ${existingFileExtensions == null}) are registered"
    )
}

private fun WindowsAssociations.checkRegistrationOfAppAndAssociations(
    createFileAssociationsFromSettings: Boolean,
    progId: String,
    command: Path?,
    installDir: Path,
    existingAddToOpenWith: Boolean?,
    existingFileExtensions: Set<String>?,
    argsForOpenWith: List<String>?,
    friendlyAppName: String,
    extensionsFromFeed: () -> Set<String>,
    addToOpenWithFromFeed: () -> Boolean
): CheckResult {
    // The path is resolved before the expected state is known, so an unresolvable exe gives
    // CANNOT_CHECK even where deregistration would be expected.
    val exePath = calculateExePath(command, installDir)
    if (exePath == null) {
        Logger.warn(
            "Can't calculate exe path for '$installDir' (+ '$command'), considering check not passed"
        )
        return CheckResult.CANNOT_CHECK
    }

    val addToOpenWith = createFileAssociationsFromSettings && (existingAddToOpenWith ?: addToOpenWithFromFeed())
    // One flag picks both the expected state and the action reported on mismatch. For example, if
    // the flag is false and checkOpenableApp returns anything other than NOT_REGISTERED_AT_ALL,
    // the result is DEREGISTRATION_NEEDED.
    val expectedRegistration = if (addToOpenWith) {
        OpenableAppRegistration.FULL
    } else {
        OpenableAppRegistration.NOT_REGISTERED_AT_ALL
    }
    val failureResult = if (addToOpenWith) {
        CheckResult.REGISTRATION_NEEDED
    } else {
        CheckResult.DEREGISTRATION_NEEDED
    }

    if (checkOpenableApp(progId, exePath, argsForOpenWith, friendlyAppName) != expectedRegistration) {
        return failureResult
    }

    val fileExtensions = existingFileExtensions ?: extensionsFromFeed()
    for (extensionWithoutDot in fileExtensions) {
        // Each listed extension must have a handler exactly when the flag is true. The first
        // mismatch ends the scan, and extensions outside the set are never examined.
        if (checkExtensionHandler(progId, extensionWithoutDot) != addToOpenWith) {
            return failureResult
        }
    }

    return CheckResult.OK
}

/**
 * No exe path is needed here, so this runs even when the check could not resolve one.
 */
fun WindowsAssociations.deregisterAppAndAssociations(
    progId: String,
    installDirForLogging: Path,
    existingFileExtensions: Set<String>?,
    extensionsFromFeed: () -> Set<String>
) {
    deregisterOpenableApp(progId)

    val fileExtensions = existingFileExtensions ?: extensionsFromFeed()
    for (extensionWithoutDot in fileExtensions) {
        removeAppFromExtensionHandlers(progId, extensionWithoutDot)
    }

    notifyShellAboutChangedAssociations()
    Logger.info(
        "App ($installDirForLogging) and ${fileExtensions.size} " +
                "file association(s) (from feed: ${existingFileExtensions == null}) are deregistered"
    )
}

fun WindowsAssociations.ensureAppAndAssociationsRegistered(
    createFileAssociationsFromSettings: Boolean,
    progId: String,
    command: Path?,
    installDir: Path,
    existingAddToOpenWith: Boolean?,
    existingFileExtensions: Set<String>?,
    argsForOpenWith: List<String>?,
    friendlyAppName: String,
    extensionsFromFeed: () -> Set<String>,
    addToOpenWithFromFeed: () -> Boolean
) {
    val checkResult = checkRegistrationOfAppAndAssociations(
        createFileAssociationsFromSettings,
        progId,
        command,
        installDir,
        existingAddToOpenWith,
        existingFileExtensions,
        argsForOpenWith,
        friendlyAppName,
        extensionsFromFeed,
        addToOpenWithFromFeed
    )

    // OK and CANNOT_CHECK fall through to else and change nothing. The register branch re-resolves
    // the exe path and may call the feed lambdas a second time.
    when (checkResult) {
        CheckResult.REGISTRATION_NEEDED -> {
            Logger.info(
                "While ensuring for '$installDir': looks like file associations aren't up-to-date, registering..."
            )
            registerAppAndAssociations(
                createFileAssociationsFromSettings,
                progId,
                command,
                installDir,
                existingAddToOpenWith,
                existingFileExtensions,
                argsForOpenWith,
                friendlyAppName,
                extensionsFromFeed,
                addToOpenWithFromFeed
            )
        }
        CheckResult.DEREGISTRATION_NEEDED -> {
            Logger.info(
                "While ensuring for '$installDir': looks like there are redundant file associations and/or " +
                        "Open With entries, deregistering..."
            )
            deregisterAppAndAssociations(
                progId,
                installDir,
                existingFileExtensions,
                extensionsFromFeed
            )
        }
        else -> {}
    }
}
