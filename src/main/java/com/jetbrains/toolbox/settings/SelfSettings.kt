/*
 * Serializable top-level settings object with nested sections and a default for every field, plus
 * derived views and update helpers that return copies. Project state lives in the projects map,
 * keyed by path. Favourite flags and hidden timestamps are read from that map and written back
 * through markProjectHidden and markProjectFavorite, which return a new SelfSettings instead of
 * mutating this one. Hidden timestamps are stored as strings formatted with TOOLBOX_FORMATTER, and
 * getHiddenProjects parses them back into Instants.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.datetime.toString
import com.jetbrains.toolbox.i18n.UILanguage
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.toKotlinInstant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SelfSettings(
    val internal: InternalSettings = InternalSettings(),
    val advanced: AdvancedSettings = AdvancedSettings(),
    val autostart: Boolean = true,

    @SerialName("start_menu_shortcut")
    val startMenuShortcut: Boolean = true,
    val install_location: String? = null,

    @SerialName("channel_rollback_max_history")
    val channelHistory: Int = 2,
    val ordering: OrderingSettings = OrderingSettings(),

    val projects: Map<String, ProjectSettings> = emptyMap(),
    val proxy: ProxySettings = ProxySettings(),

    @SerialName("shell_scripts")
    val shellScripts: ShellScriptsSettings = ShellScriptsSettings(),
    val statistics: StatisticsSettings = StatisticsSettings(),
    val network: NetworkSettings = NetworkSettings(),
    val ui: UISettings = UISettings(),
    val tools: ToolsSettings = ToolsSettings(),
    val update: UpdateSettings = UpdateSettings(),

    @SerialName("jetbrains_account")
    val jba: JetBrainsAccountSettings = JetBrainsAccountSettings(),

    val disabledProviders: Set<String> = setOf()
) {

    /**
     * Computed once per instance: release languages come first, sorted by toString, followed by
     * internal-only languages sorted by title, but only when internal mode is enabled.
     */
    val supportedLanguages: List<UILanguage> by lazy {
        val (releaseLanguages, internalLanguages) = UILanguage.entries.partition { !it.isInternal }
        val internals = if (internal.enabled) {
            internalLanguages.sortedBy { it.title }
        } else {
            emptyList()
        }
        releaseLanguages.sortedBy { it.toString() } + internals
    }

    /**
     * how many old/rollback releases to keep per channel
     */
    val backupLimit: Int
        get() = channelHistory - 1

    val favoriteProjects: Set<String> get() = projects.filter { it.value.favorite }.keys.toSet()

    /**
     * Maps each project that has a non-empty hidden string for the chosen target to its parsed
     * time. A string that fails to parse yields DISTANT_PAST, so the project still counts as
     * hidden.
     */
    fun getHiddenProjects(hiddenFrom: ProjectSettings.HiddenFrom): Map<String, Instant> = projects
        .mapNotNull { (name, data) ->
            val dateRaw = when (hiddenFrom) {
                ProjectSettings.HiddenFrom.Environment -> data.hidden
                ProjectSettings.HiddenFrom.Recents -> data.hiddenFromRecents
            }
            if (dateRaw.isEmpty()) return@mapNotNull null
            val date = try {
                java.time.Instant.from(TOOLBOX_FORMATTER.parse(dateRaw)).toKotlinInstant()
            } catch (expected: Throwable) {
                // Cancellation is rethrown so that coroutine cancellation is not swallowed by the
                // catch-all handler.
                if (expected is CancellationException) throw expected
                Instant.DISTANT_PAST
            }
            name to date
        }
        .toMap()

    fun markProjectHidden(
        path: String,
        hidden: Boolean,
        hiddenFrom: ProjectSettings.HiddenFrom
    ): SelfSettings {
        val oldValue = projects[path] ?: ProjectSettings()
        // Hiding stores the current time as a formatted string, while unhiding stores an empty
        // string, which getHiddenProjects treats as not hidden.
        val date = if (hidden) Clock.System.now().toString(TOOLBOX_FORMATTER) else ""
        val updated = when (hiddenFrom) {
            ProjectSettings.HiddenFrom.Environment -> oldValue.copy(hidden = date)
            ProjectSettings.HiddenFrom.Recents -> oldValue.copy(hiddenFromRecents = date)
        }

        // Adding the pair replaces any existing entry for this path and leaves the other projects
        // unchanged.
        return this.copy(projects = (projects + (path to updated)))
    }

    fun markProjectFavorite(path: String, favorite: Boolean): SelfSettings {
        val oldValue = projects[path] ?: ProjectSettings()
        return this.copy(projects = (projects + (path to oldValue.copy(favorite = favorite))))
    }
}
