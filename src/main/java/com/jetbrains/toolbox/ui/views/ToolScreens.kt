package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.layout.IslandView
import com.jetbrains.toolbox.ui.components.layout.ViewSeparator
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.tools.available.Overview
import com.jetbrains.toolbox.ui.views.tools.installed.InstalledToolMetaOptionalContent
import com.jetbrains.toolbox.ui.views.tools.installed.OtherVersions
import com.jetbrains.toolbox.ui.views.tools.installed.components.ConfigurationSection
import com.jetbrains.toolbox.ui.views.tools.installed.components.InstallLocationField
import com.jetbrains.toolbox.ui.views.tools.installed.components.ToolCard
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

/**
 * An installed tool's page: its card, its update settings, install location and configuration; the update
 * footer shows while the state offers one.
 */
@Composable
fun InstalledToolMeta(model: InstalledToolMetaViewModel) {
    val statisticsManager = LocalStatisticsManager.current
    val state by model.state.collectAsState()
    IslandView(
        title = ViewTitle(notr(state.title)),
        showDivider = state.displayFooter,
        footer = state.footer?.takeIf { state.displayFooter }?.let { footer ->
            { InstalledToolMetaOptionalContent(footer, statisticsManager, state, model)() }
        },
    ) {
        ScrollableColumn(padding = PaddingValues(2.5.unit)) {
            state.about?.let { about ->
                ToolCard(about, onLogFileExistenceCheck = model::logFileExists, onShowLogFiles = model::showLogFiles)
                ViewSeparator()
            }
            state.settings?.let { settings ->
                // Updates (automatic, which releases) and where the tool lies, above its configuration.
                settings.updateMetadata?.let { updates ->
                    val i18n = LocalI18n.current
                    BooleanPreference(updates.installUpdatesAutomatically.value, !updates.installUpdatesAutomatically.isLocked,
                        model::onInstallUpdatesAutomatically, label = { Text(i18n.tr("Update automatically"), it) })
                    // Offered only when the feed has more than one quality of the tool.
                    if (updates.updateToOptions.isNotEmpty()) {
                        ToolQualitySetting(updates.updateToOptions, updates.updateToOptions.find { it.order == updates.selectedUpdateToOption }) {
                            model.onSelectedUpdateToOption(it.order)
                        }
                    }
                }
                settings.installLocation?.let { InstallLocationField(it) }
                ConfigurationSection(settings.configurationSection, model)
            }
        }
    }
}

/** An available tool's page, on the tab the screen asks for. */
@Composable
fun AvailableToolMeta(model: AvailableToolMetaViewModel, screen: Screen.NewAvailableTool) =
    Overview(model, screen.observableSelectedTab)

/** The versions of a tool that can be installed or rolled back to. */
@Composable
fun ToolVersions(model: ToolVersionsViewModel) = OtherVersions(model)
