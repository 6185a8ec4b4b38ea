package com.jetbrains.toolbox.shortcutsWindows

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.common.io.extensionWithoutDot
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.tools.launchCommand
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import kotlinx.coroutines.flow.StateFlow
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class ShortcutsRefresher(
    private val shortcutCommonSubdir: Path,
    private val win32Shortcuts: Win32Shortcuts,
    private val toolManagerProvider: ToolManagerProvider,
    private val createStartMenuShortcuts: StateFlow<Boolean>,
    private val fileSystem: FileSystem,
) : OsIntegration, ToolRefreshHandler {
    private val extraPaths = listOf<Path>(
        StandardPaths.desktopLocation,

        StandardPaths.roamingAppData
            .resolve("Microsoft")
            .resolve("Internet Explorer")
            .resolve("Quick Launch")
            .resolve("User Pinned")
            .resolve("TaskBar")
    )


    // Existing shortcuts in the Desktop and the pinned TaskBar that point into a tool's
    // installation are updated on refresh

    // \0-\x1f is ASCII non-printable
    // / and \\ are the two forms of a path separator on Windows
    private val restrictedChars = "([<>:\"|?*\\x00-\\x1f/\\\\]+)".toRegex()
    private val customNameMaxLength = 90

    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        // Read the stored path before the extension is stripped below, or the previous shortcut
        // could never be removed.
        val lastShortcutPath = toolInstance.channel.windowsShortcutExtension?.lastShortcutPath
        val requiresSuffix = calculateNeedOfAddingQualitySuffix(
            toolInstance.tool.toolId,
            toolInstance.channel.windowsShortcutExtension?.needToAddQualitySuffix
        )

        // Drops the stored shortcut extension so that exactly one fresh one, holding this
        // refresh's values, is added back below.
        val mutableToolInstance = toolInstance.copy(
            channel = toolInstance.channel.copy(
                extensions = toolInstance.channel.extensions.filterNot { it is WindowsShortcutChannelExtension }
            )
        )

        val desiredShortcutPath =
            shortcutCommonSubdir.resolve(generateNameFor(mutableToolInstance, requiresSuffix))

        // a Start Menu shortcut needs a launch command and the setting to be enabled
        val executablePath = mutableToolInstance.launchCommand
        val shortcutRequired = executablePath != null && this.createStartMenuShortcuts.value

        // Only the first matching branch runs, so at most one removal happens. Removing before
        // creating means a rename never leaves both the old and the new shortcut behind.
        when {
            // remove the old shortcut when there is none currently desired
            lastShortcutPath != null && !shortcutRequired -> win32Shortcuts.removeApplicationShortcut(
                lastShortcutPath
            )

            // remove the old shortcut that should be replaced the new one
            lastShortcutPath != null && desiredShortcutPath != lastShortcutPath -> win32Shortcuts.removeApplicationShortcut(
                lastShortcutPath
            )
        }

        val mutablePartialChannel =
            if (mutableToolInstance.channel.extensions.any { it is WindowsShortcutChannelExtension }) {
                // update the desired name and desired shortcut path
                mutableToolInstance.channel.copy(
                    extensions = mutableToolInstance.channel.extensions.map {
                        if (it !is WindowsShortcutChannelExtension) {
                            it
                        } else {
                            WindowsShortcutChannelExtension(
                                needToAddQualitySuffix = requiresSuffix,
                                lastShortcutPath = (if (shortcutRequired) desiredShortcutPath else null)
                            )
                        }
                    }
                )
            } else {
                // The new extension stores a path only when a shortcut is actually created, so a
                // later refresh or uninstall never deletes a file that was never made.
                mutableToolInstance.channel.copy(
                    extensions = mutableToolInstance.channel.extensions + WindowsShortcutChannelExtension(
                        needToAddQualitySuffix = requiresSuffix,
                        lastShortcutPath = (if (shortcutRequired) desiredShortcutPath else null)
                    )
                )
            }

        val mutableToolWithPartialChannel =
            mutableToolInstance.copy(channel = mutablePartialChannel)

        // The null check repeats what shortcutRequired implies so the compiler can smart-cast
        // executablePath.
        if (shortcutRequired && executablePath != null) {
            win32Shortcuts.ensureApplicationShortcut(
                mutableToolWithPartialChannel,
                desiredShortcutPath,
                executablePath
            )

            // Desktop and TaskBar shortcuts are only rewritten, never created, and only while a
            // Start Menu shortcut is wanted.
            updateShortcutsInExtraPaths(mutableToolWithPartialChannel, executablePath)
        }

        return mutableToolWithPartialChannel
    }

    internal fun updateShortcutsInExtraPaths(toolInstance: ToolInstance, command: Path) {
        // Shortcut targets are compared with the canonical form, so other spellings of the same
        // directory still match.
        val installDir = fileSystem.canonicalize(toolInstance.channel.installationDirectory)

        Logger.debug("Updating Desktop and TaskBar shortcuts for '$installDir'")
        extraPaths.forEach { topDir ->
            if (fileSystem.exists(topDir)) {
                // A directory that cannot be listed counts as having no shortcuts. The ".lnk"
                // match ignores case, and directories named like shortcuts are skipped.
                val shortcuts = fileSystem.listOrNull(topDir).orEmpty()
                    .filter {
                        it.extensionWithoutDot.equals(
                            other = "lnk",
                            ignoreCase = true
                        ) && fileSystem.metadataOrNull(it)?.isRegularFile == true
                    }

                shortcuts.forEach { shortcutFile ->
                    val metadata = win32Shortcuts.readShortcutInfo(shortcutFile)
                        ?: return@forEach // skip files that can't be read as shortcuts

                    // Shortcuts that point outside this installation are left untouched.
                    if (installDir.contains(metadata.target.toPath())) {
                        Logger.debug("Updating shortcut: $shortcutFile")
                        // Failures are logged inside ensureApplicationShortcut, so one bad
                        // shortcut does not stop the rest.
                        win32Shortcuts.ensureApplicationShortcut(toolInstance, shortcutFile, command)
                    }
                }
            }
        }
    }

    internal fun calculateNeedOfAddingQualitySuffix(toolId: ApplicationType, storedNeedToAddQualitySuffix: Boolean?): Boolean {
        val shouldAddQualitySuffix = if (storedNeedToAddQualitySuffix != null) {
            // the suffix need is already stored in the channel's extension
            storedNeedToAddQualitySuffix
        } else {
            // if there is only 1 version of a product then suffix with the quality is not needed
            // but if we have several versions in different qualities then we need a suffix to distinct the shortcuts
            // OR if we have several versions in parallel channels
            val toolsInSameFamily = toolManagerProvider.toolManager.model.value.values
                .filter { it.tool.toolId == toolId }
            val windowsShortcutExtensions = toolsInSameFamily
                .mapNotNull { it.channel.windowsShortcutExtension }

            // all() is true for an empty list, so a tool with no stored decision among its family
            // gets no suffix. If any tool in the family stored false, the result is true.
            val alreadyAddedQualitySuffix =
                windowsShortcutExtensions.all { it.needToAddQualitySuffix }
            !alreadyAddedQualitySuffix
        }
        return shouldAddQualitySuffix
    }

    internal fun generateNameFor(toolInstance: ToolInstance, needToAddQualitySuffix: Boolean): String {
        // The inner return leaves the function directly, so a custom name never gets the tool name
        // or quality suffix.
        return toolInstance.channel.customName?.let { customName ->
            return replaceRestrictedCharsAndTruncate(customName)
        } ?: buildString {
            append(toolInstance.tool.toolName)

            // if we have several versions in different qualities then we need a suffix to distinct the shortcuts
            if (needToAddQualitySuffix) {
                append(" ")
                append(toolInstance.channel.updateFilter.quality.name)
            }
        }.let(::replaceRestrictedCharsAndTruncate)
    }

    private fun replaceRestrictedCharsAndTruncate(text: String): String {
        // Runs of restricted characters collapse to one underscore, e.g. "Foo: <EAP>" becomes
        // "Foo_ _EAP_" and then "Foo_ _EAP" after trimming.
        var updatedName = text.replace(restrictedChars, "_")

        // trim _ from start and end of string
        updatedName = updatedName.trimStart('_').trimEnd('_')

        // truncate name to a reasonable length.
        return updatedName.take(customNameMaxLength)
    }
}
