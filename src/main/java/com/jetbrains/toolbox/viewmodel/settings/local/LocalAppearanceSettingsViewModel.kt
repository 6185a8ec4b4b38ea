/*
 * Builds the appearance settings screen's view state and applies its edits. The state is rebuilt
 * from three flows: stored settings, locked settings and the region. Every setter except region
 * writes a modified copy of the settings through settingsManager.updateSettings. Region is read
 * from and written to intellijPreferenceManager instead. Language and region changes also log a
 * usage event before they are applied.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.isWindowFocused
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.BackgroundEffects
import com.jetbrains.toolbox.settings.LockedSetting
import com.jetbrains.toolbox.settings.LockedSettingsProvider
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.viewmodel.settings.LockableValue
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

internal class LocalAppearanceSettingsViewModel(
    private val intellijPreferenceManager: IntellijPreferenceManager,
    private val settingsManager: SettingsManager,
    lockedSettingsProvider: LockedSettingsProvider,
    private val themeManager: ThemeManager,
    private val statisticsManager: StatisticsManager,
    private val os: OS.Type,
    coroutineScope: CoroutineScope,
    windowManager: WindowManager,
) : SettingsViewModel.Appearance {
    init {
        // Refresh the region each time the window gains focus
        coroutineScope.launch {
            // Only true values pass the filter, so losing focus triggers nothing, and collecting
            // keeps this coroutine running for as long as coroutineScope stays active.
            windowManager.isWindowFocused().filter { it }
                .collect { intellijPreferenceManager.refreshRegion() }
        }
    }

    /**
     * The themes are computed once at construction, in the order Light, System, Dark. When the
     * system theme is unsupported, System is dropped and two entries remain.
     */
    private val availableThemes = listOfNotNull(
        Theme.Light,
        Theme.System.takeIf { themeManager.isSystemThemeSupported },
        Theme.Dark
    )
    /**
     * The nine fixed scale choices run from 0.7 to 2. onScaleChange does not check its argument
     * against this list.
     */
    private val availableScales = listOf(0.7f, 0.8f, 0.9f, 1f, 1.1f, 1.25f, 1.5f, 1.75f, 2f)

    /**
     * An emission from any of the three sources rebuilds the whole Appearance object. Setter
     * changes show up here only when these flows emit again.
     */
    override val state: StateFlow<SettingsViewState.Appearance> = combineStates(
        settingsManager.settings, lockedSettingsProvider.lockedSettings, intellijPreferenceManager.region
    ) { settings, lockedSettings, region ->
        SettingsViewState.Appearance(
            updateQuality = settings.update.filter.quality,
            supportedLanguages = settings.supportedLanguages,
            language = settings.ui.language,
            region = region,
            availableThemes = availableThemes,
            theme = settings.ui.theme,
            autostart = settings.autostart,
            startMenuShortcut = settings.startMenuShortcut.takeIf { os == OS.Type.Windows },
            updateAppAutomatically = LockableValue(
                settings.update.installAutomatically,
                LockedSetting.InstallUpdatesAutomatically in lockedSettings
            ),
            anonymousStatistics = LockableValue(
                settings.statistics.enabled, LockedSetting.SendStatistics in lockedSettings
            ),
            hotkey = settings.ui.hotkey,
            backgroundEffects = settings.ui.backgroundEffects,
            availableScales = availableScales,
            scale = settings.ui.scale
        )
    }

    override fun onLanguageChange(value: UILanguage) {
        // The event is logged before the settings update, so it is recorded even if the update
        // does not take effect.
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.CHANGE_LANGUAGE
            generator = FusEnums.UIGenerator.MOUSE
            language = value.toString()
        }
        // Only ui.language is replaced, and every other field is copied from the current settings
        // passed to the lambda.
        settingsManager.updateSettings { it.copy(ui = it.ui.copy(language = value)) }
    }

    override fun onRegionChange(value: UIRegion) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.CHANGE_REGION
            generator = FusEnums.UIGenerator.MOUSE
            region = value
        }
        // Region is not kept in settingsManager. It is written here and read back through
        // intellijPreferenceManager.region.
        intellijPreferenceManager.updateRegion(value)
    }

    override fun onThemeChange(value: Theme) {
        // Unlike language and region, theme and the setters below log no usage event.
        settingsManager.updateSettings { it.copy(ui = it.ui.copy(theme = value)) }
    }

    override fun onBackgroundEffectsChange(backgroundEffects: BackgroundEffects) {
        settingsManager.updateSettings { it.copy(ui = it.ui.copy(backgroundEffects = backgroundEffects)) }
    }

    override fun onAutostartChange(value: Boolean) {
        settingsManager.updateSettings { it.copy(autostart = value) }
    }

    override fun onStartMenuShortcutChange(value: Boolean) {
        settingsManager.updateSettings { it.copy(startMenuShortcut = value) }
    }

    override fun onUpdateAppAutomaticallyChange(value: Boolean) {
        // Only update.installAutomatically is changed, and the rest of the update block is carried
        // over by copy.
        settingsManager.updateSettings { it.copy(update = it.update.copy(installAutomatically = value)) }
    }

    override fun onAnonymousStatisticsChange(value: Boolean) {
        settingsManager.updateSettings { it.copy(statistics = it.statistics.copy(enabled = value)) }
    }

    override fun onHotkeyValueChanged(value: String) {
        settingsManager.updateSettings { it.copy(ui = it.ui.copy(hotkey = value)) }
    }

    override fun onScaleChange(scale: Float) {
        // A new scale is stored exactly as given, for example 1.3 even though the list offers only
        // 1.25 and 1.5.
        settingsManager.updateSettings { it.copy(ui = it.ui.copy(scale = scale)) }
    }
}
