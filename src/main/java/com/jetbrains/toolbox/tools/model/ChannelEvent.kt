/*
 * Defines the closed set of events that a tool channel exchanges, as a sealed hierarchy, so a
 * `when` over ChannelEvent can be checked for exhaustiveness. The marker interfaces Queueable and
 * MultiQueueable tag a subset of the events. The nested Request types are all Queueable. Most
 * other events carry the result of one step, such as download, unpack, install, patch or
 * uninstall. Several data classes override toString so that their string form shows only the class
 * name and leaves out large payloads.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.tools.UninstallResult
import okio.Path

sealed interface ChannelEvent {
    sealed interface Queueable : ChannelEvent
    /**
     * Every MultiQueueable is also Queueable, so a check for Queueable matches both.
     */
    sealed interface MultiQueueable : Queueable

    data object Refresh : Queueable
    data class AvailableToolsUpdated(val availableTools: AvailableTools) : MultiQueueable {
        /**
         * This prints "AvailableToolsUpdated()". The generated equals and hashCode still compare
         * availableTools.
         */
        override fun toString() = "${this::class.simpleName}()"
    }
    data object Recovery : ChannelEvent
    data object DirectoryMissing : ChannelEvent
    data object Detected : ChannelEvent
    data object VerificationSuccessful : ChannelEvent
    data object VerificationFailed : ChannelEvent
    data class PatchingSuccessful(val directory: Path) : ChannelEvent
    data object PatchingFailed : ChannelEvent
    data object Uninstalled : ChannelEvent
    data object WaitForUserAction : ChannelEvent

    data class Preinstalled(
        val channel: Channel,
        val tool: InstalledTool,
        val changeOptions: ChangeOptions
    ) : ChannelEvent

    data class Completed(
        val channel: Channel,
        val tool: InstalledTool,
    ) : ChannelEvent {
        override fun toString() = "${this::class.simpleName}()"
    }

    data class ConfigurationRequired(val configurator: ToolReconfigurator) : Queueable
    data class ConfigurationOnClosedToolRequired(val terminator: ToolTerminator, val configurator: ToolReconfigurator) : Queueable

    data class UpdatePostponed(val failedUpdate: FailedUpdate) : ChannelEvent

    data class ToolInstanceChanged(val toolInstance: ToolInstance) : ChannelEvent {
        override fun toString() = "${this::class.simpleName}()"
    }

    /**
     * Lambdas compare by reference in the generated equals, so two instances built from different
     * function objects are never equal.
     */
    data class ToolInstanceChangeRequired(val update: (ToolInstance) -> ToolInstance) : MultiQueueable

    sealed interface Request : Queueable {
        /**
         * Install is nested in Request but implements ChannelEvent directly, so it is neither a
         * Request nor Queueable.
         */
        data class Install(
            val channel: Channel,
            val tool: EphemeralTool,
            val changeOptions: ChangeOptions,
            val build: ToolBuild,
        ) : ChannelEvent

        data class Update(val autoUpdate: Boolean) : Request
        data object UpdateToSkipped : Request
        data class UpdateTo(val toolBuild: ToolBuild) : Request
        data object Downgrade : Request
        data object Cancel : Request
        data object ResetSettings : Request
        data object Uninstall : Request
    }

    data class ResumeInstallation(
        val channel: Channel,
        val unpackedDirectory: Path,
        val build: ToolBuild,
        val stage: Stage?
    ) : ChannelEvent {

        enum class Stage {
            BackupFinished,
            MoveFinished
        }
    }

    data class Refreshed(val toolInstance: ToolInstance, val changeOptions: ChangeOptions) : ChannelEvent {
        /**
         * Only changeOptions is printed; toolInstance is left out of the string.
         */
        override fun toString() = "${this::class.simpleName}(changeOptions=$changeOptions)"
    }

    data class Downloaded(val files: List<Path>) : ChannelEvent {

        /**
         * This wraps one path in a single-element list, so Downloaded(p) equals
         * Downloaded(listOf(p)).
         */
        constructor(file: Path): this(listOf(file))

        override fun toString() = "Downloaded(files=$files)"
    }

    data class Copied(val channel: Channel, val tool: InstalledTool) : ChannelEvent

    data class Unpacked(val directory: Path) : ChannelEvent

    data class Installed(val toolInstance: ToolInstance) : ChannelEvent {
        override fun toString() = "${this::class.simpleName}()"
    }

    data class InstallFailed(val reason: FailedUpdate.Reason.Failed) : ChannelEvent

    data class UninstallFailed(val reason: UninstallResult) : ChannelEvent

    data class Failed(val error: LocalizableString = notr("")) : ChannelEvent
}
