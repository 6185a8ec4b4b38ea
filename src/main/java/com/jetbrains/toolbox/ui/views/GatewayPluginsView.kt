/*
 * Renders the Providers screen: a scrollable list of installed plugins and, once loading ends, a
 * collapsible list of available ones, all driven by the state flow of PluginsListViewModel.
 * GatewayPluginsList collects that state and wires each row's update, uninstall, install and about
 * callbacks back to the view model or to navigation. Installed and available rows share the
 * LargeItem layout, the tinted icon, the title and a description block that appends PluginProgress
 * while an action runs. PluginProgress throttles numeric progress and animates the bar toward each
 * sampled value. While a plugin's actionProgress is non-null, its update, install and uninstall
 * controls are disabled.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.MoreIcon
import com.jetbrains.toolbox.ui.components.ProgressTooltip
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.components.layout.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.AvailablePluginViewState
import com.jetbrains.toolbox.viewmodel.InstalledPluginViewState
import com.jetbrains.toolbox.viewmodel.PluginViewState
import com.jetbrains.toolbox.viewmodel.PluginsListViewModel

import kotlinx.coroutines.flow.sample

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.SectionIsland
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.decorations.onRightClick
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.testing.LocalTestingEnvironment
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

/**
 * Top-level screen: a titled view whose scrollable body holds GatewayPluginsList with empty
 * padding, so all spacing comes from the list's own zebra layout.
 */
@Composable
internal fun GatewayPluginsView(
    viewModel: PluginsListViewModel
) {
    View(
        title = ViewTitle(
            title = trl("Providers")
        )
    ) {
        ScrollableColumn(
            padding = PaddingValues()
        ) {
            GatewayPluginsList(viewModel)
        }
    }
}

@Composable
internal fun GatewayPluginsList(viewModel: PluginsListViewModel) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val viewState by viewModel.state.collectAsState()
    // Starts true, so the available section is collapsed by default; remember keeps the flag
    // across recompositions but resets it when the list leaves composition.
    var hideAvailablePlugins by remember { mutableStateOf(true) }
    VerticalZebra(spacing = 1.unit) {
        // SectionIsland is a Box: its children stand in a column, not on top of each other.
        SectionIsland { VerticalZebra(spacing = 1.unit) {
            SecondaryText(text = i18n.tr("Installed"))
            // The installed island is drawn even while loading, so it can show just its header
            // when the installed list is empty.
            viewState.installed.forEach { plugin ->
                InstalledPlugin(
                    plugin = plugin,
                    onUpdateRequest = { viewModel.update(plugin.id) },
                    onUninstallRequest = { viewModel.uninstall(plugin.id) },
                    onOverviewRequest = { navigator.navigate(Screen.GatewayAboutPlugin(plugin.id)) },
                )
            }
        } }
        // While loading, the loader takes the place of the available section; after loading with
        // an empty available list, nothing is drawn below the installed island.
        if (viewState.isLoading) {
            Loader(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                SecondaryText(text = i18n.tr("Loading…"))
            }
        } else if (viewState.available.isNotEmpty()) {
            SectionIsland { VerticalZebra(spacing = 1.unit) {
                Button(
                    text = if (hideAvailablePlugins) i18n.tr("Show available") else i18n.tr("Hide available"),
                    onClick = { hideAvailablePlugins = !hideAvailablePlugins }
                )
                // Collapsing only skips composing the rows; the toggle button stays visible in
                // both states.
                if (!hideAvailablePlugins) {
                    viewState.available.forEach { plugin ->
                        AvailablePlugin(
                            plugin = plugin,
                            onInstallRequest = { viewModel.install(plugin.id) },
                            onOverviewRequest = { navigator.navigate(Screen.GatewayAboutPlugin(plugin.id)) },
                        )
                    }
                }
            } }
        }
    }
}

/**
 * Renders nothing when plugin.update is null; otherwise a primary Update button whose tooltip
 * shows the plugin name and target version.
 */
@Composable
internal fun DynamicUpdatePluginButton(
    plugin: InstalledPluginViewState,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val i18n = LocalI18n.current
    plugin.update?.let { update ->
        TooltipArea(
            modifier = modifier,
            text = "${plugin.name} ${update.version}"
        ) {
            Button(
                text = i18n.tr("Update"),
                enabled = plugin.actionProgress == null,
                primary = true,
                onClick = onClick
            )
        }
    }
}

/**
 * The tint replaces the icon's own colors with the theme gray from PluginMaskedIconColor; the size
 * comes from the LargeItem icon slot.
 */
@Composable
private fun PluginIcon(size: Dp, plugin: PluginViewState) {
    Image(
        image = plugin.icon,
        modifier = Modifier.size(size),
        colorFilter = ColorFilter.tint(PluginMaskedIconColor.current)
    )
}

@Composable
private fun PluginTitle(plugin: PluginViewState) {
    Text(text = plugin.name)
}

/**
 * Shows the progress title, then a determinate bar for NORMAL progress or an indeterminate one for
 * any other type.
 */
@Composable
private fun PluginProgress(actionProgress: ActionProgress) {
    val isTest = LocalTestingEnvironment.current
    val i18n = LocalI18n.current
    val progress by actionProgress.state.collectAsState()
    val progressIndicatorModifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(ProgressIndicatorDefaults.StrokeWidth / 2))
    VerticalZebra(spacing = 0.5.unit, modifier = Modifier.fillMaxWidth()) {
        SecondaryText(text = progress.title.localize(i18n))
        if (progress.type == Progress.ProgressType.NORMAL) {
            val originProgressValue = actionProgress.value
            // Progress updates are throttled except in the testing environment
            val truncatedProgress by if (isTest) {
                originProgressValue
            } else {
                originProgressValue.sample(100)
            }.collectAsState(initial = actionProgress.value.value)

            // Created once from the first sampled value; remember has no key, so later samples
            // move this same Animatable instead of recreating it.
            val progressValue = remember { Animatable(truncatedProgress) }
            // The tooltip reports the sampled target, while the bar draws the animated value,
            // which can briefly lag behind it.
            ProgressTooltip(
                progress = truncatedProgress,
                content = {
                    LinearProgressIndicator(progress = progressValue.value, modifier = progressIndicatorModifier)
                },
            )
            // Keyed on the sample: each new value cancels the running animation and starts
            // animateTo from the bar's current position.
            LaunchedEffect(truncatedProgress) { progressValue.animateTo(truncatedProgress) }
        } else {
            LinearProgressIndicator(modifier = progressIndicatorModifier)
        }
    }
}

/**
 * Stacks the description above an optional progress block; a null progressContent leaves only the
 * description.
 */
@Composable
private fun PluginDescription(
    descriptionContent: @Composable () -> Unit,
    progressContent: (@Composable () -> Unit)? = null
) {
    VerticalZebra(spacing = 0.75.unit, modifier = Modifier.fillMaxWidth()) {
        descriptionContent()
        progressContent?.invoke()
    }
}

/**
 * Clicking the row opens the provider screen, whereas About in the menu goes through
 * onOverviewRequest; right-click sets the shared expanded state so the same menu opens as a
 * context menu.
 */
@Composable
internal fun InstalledPlugin(
    plugin: InstalledPluginViewState,
    modifier: Modifier = Modifier,
    onUpdateRequest: () -> Unit,
    onUninstallRequest: () -> Unit,
    onOverviewRequest: () -> Unit
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val contextMenuExpandedState = remember { mutableStateOf(false) }
    LargeItem(
        modifier = modifier
            .onRightClick { contextMenuExpandedState.value = true },
        onClick = remember(navigator, plugin) { { navigator.navigate(Screen.GatewayProvider(DevEnvironmentProviderId(plugin.id.id))) } },
        contentPadding = PluginItemPadding,
        icon = { PluginIcon(it, plugin) },
        action = {
            DynamicUpdatePluginButton(plugin, onClick = onUpdateRequest)
            InstalledPluginMenu(plugin, contextMenuExpandedState, onUpdateRequest, onUninstallRequest, onOverviewRequest)
        },
        description = { InstalledPluginDescription(plugin) },
        title = { PluginTitle(plugin) }
    )
}

/**
 * Items in order: Update and a separator only when an update exists, then About, then Disable or
 * Uninstall.
 */
@Composable
private fun InstalledPluginMenu(
    plugin: InstalledPluginViewState,
    contextMenuExpandedState: MutableState<Boolean>,
    onUpdateRequest: () -> Unit,
    onUninstallRequest: () -> Unit,
    onOverviewRequest: () -> Unit
) {
    val i18n = LocalI18n.current
    ItemMenu(
        tooltip = i18n.tr("Plugin actions"),
        items = buildList {
            plugin.update?.let { update ->
                add(
                    MenuItem(
                        text = i18n.tr("Update to {{newVersion}}", "newVersion" to update.version),
                        enabled = plugin.actionProgress == null,
                        onClick = onUpdateRequest
                    )
                )
                add(MenuSeparator())
            }
            add(
                MenuItem(
                    text = i18n.tr("About {{pluginName}}", "pluginName" to plugin.name),
                    onClick = onOverviewRequest
                )
            )
            // The label is Disable for bundled plugins and Uninstall otherwise, but both call
            // onUninstallRequest.
            add(
                MenuItem(
                    text = plugin.disableOrUninstallAction.localize(i18n),
                    enabled = plugin.actionProgress == null,
                    onClick = onUninstallRequest
                )
            )
        },
        contextExpandedState = contextMenuExpandedState,
        anchorContent = { trigger ->
            MoreIcon(trigger, accessibleContent = i18n.tr("{{pluginName}} plugin menu", "pluginName" to plugin.name))
        }
    )
}

/**
 * For version 1.2 with update 1.3 this yields "1.2 → 1.3" followed by the vendor; a bundled plugin
 * without an update shows just "bundled", with no vendor.
 */
@Composable
private fun InstalledPluginDescription(plugin: InstalledPluginViewState) {
    val currentVersion = if (plugin.bundled) LocalI18n.current.tr("bundled") else plugin.version.toString()
    val updateVersion = plugin.update?.version
    val version = if (updateVersion == null) currentVersion else "$currentVersion → $updateVersion"
    val description = if (plugin.bundled) version else "$version ${plugin.vendor}"
    PluginDescription(
        descriptionContent = { Text(text = description) },
        progressContent = plugin.actionProgress?.let { progress ->
            { PluginProgress(actionProgress = progress) }
        }
    )
}

/**
 * Row click opens the overview here, unlike installed rows which open the provider screen; the
 * action button reads Enable for bundled plugins and Install otherwise.
 */
@Composable
internal fun AvailablePlugin(
    plugin: AvailablePluginViewState,
    modifier: Modifier = Modifier,
    onInstallRequest: () -> Unit,
    onOverviewRequest: () -> Unit
) {
    val i18n = LocalI18n.current
    val contextMenuExpandedState = remember { mutableStateOf(false) }
    LargeItem(
        modifier = modifier
            .onRightClick { contextMenuExpandedState.value = true },
        onClick = onOverviewRequest,
        contentPadding = PluginItemPadding,
        icon = { PluginIcon(it, plugin) },
        action = {
            Button(
                text = plugin.enableOrInstallAction.localize(i18n),
                enabled = plugin.actionProgress == null,
                onClick = onInstallRequest
            )
            AvailablePluginMenu(plugin, contextMenuExpandedState, onOverviewRequest)
        },
        description = { AvailablePluginDescription(plugin) },
        title = { PluginTitle(plugin) }
    )

}

/**
 * Offers only the About item, shown both from the more icon and on right-click.
 */
@Composable
private fun AvailablePluginMenu(
    plugin: AvailablePluginViewState,
    contextMenuExpandedState: MutableState<Boolean>,
    onOverviewRequest: () -> Unit
) {
    val i18n = LocalI18n.current
    ItemMenu(
        tooltip = i18n.tr("Plugin actions"),
        items = buildList {
            add(
                MenuItem(
                    text = i18n.tr("About {{pluginName}}", "pluginName" to plugin.name),
                    onClick = onOverviewRequest
                )
            )
        },
        contextExpandedState = contextMenuExpandedState,
        anchorContent = { trigger ->
            MoreIcon(trigger, accessibleContent = i18n.tr("{{pluginName}} plugin menu", "pluginName" to plugin.name))
        }
    )
}

@Composable
private fun AvailablePluginDescription(plugin: AvailablePluginViewState) {
    val i18n = LocalI18n.current

    PluginDescription(
        descriptionContent = { Text(i18n.tr(plugin.description.description)) },
        progressContent = plugin.actionProgress?.let { progress ->
            { PluginProgress(actionProgress = progress) }
        }
    )
}

/**
 * A bundled plugin in the available list is offered Enable rather than Install.
 */
private val PluginViewState.enableOrInstallAction: LocalizableString
    get() = if (bundled) trl("Enable") else trl("Install")

private val PluginViewState.disableOrUninstallAction: LocalizableString
    get() = if (bundled) trl("Disable") else trl("Uninstall")

/**
 * Start, top, end and bottom insets, giving rows a wider leading edge than trailing edge.
 */
private val PluginItemPadding = PaddingValues(2.unit, 1.unit, 0.5.unit, 1.unit)
/**
 * Theme-dependent gray with light and dark variants; PluginIcon reads its current value for the
 * tint.
 */
private val PluginMaskedIconColor = ThemeColor(
    light = CrystalPalette.Grays.black60,
    dark = CrystalPalette.Grays.white83,
)
