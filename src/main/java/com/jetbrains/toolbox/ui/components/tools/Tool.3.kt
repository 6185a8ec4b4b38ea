package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.tools.model.Freshness
import com.jetbrains.toolbox.tools.model.licensing.LicenseType
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.ToolIcon
import com.jetbrains.toolbox.ui.components.layout.availableToolItemPadding
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import org.jetbrains.crystal.decorations.onRightClick
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

// Lays out an available tool's row, its description and its install actions.
@Composable
fun AvailableTool(
    availableTool: AvailableToolViewState,
    parentToggling: Boolean,
    licenseUIEnabled: Boolean,
    modifier: Modifier = Modifier,
    onRevealed: () -> Unit,
    install: (installInUnmanagedMode: AvailableToolInstallation) -> Unit
) {
    // Right-click sets this to true, and nothing here sets it back to false.
    val descriptionExpanded = remember { mutableStateOf(false) }
    val navigator = LocalNavigator.current
    val statisticsManagerService = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    val remDevId = LocalRemoteEnvironmentId.current
    val interactionSource = remember { MutableInteractionSource() }
    // Hover state is shared with the row so the trailing action can react to it.
    val isHovered by interactionSource.collectIsHoveredAsState()
    val viewportHeight = LocalViewportSize.current.height
    val density = LocalDensity.current.density
    val freshness = availableTool.freshnessPeriod
    // The license flags are false when the license UI is disabled or the tool has no license info.
    val isGeneralLicense = licenseUIEnabled && availableTool.licenseInfo?.type == LicenseType.GENERAL
    val isFallbackLicense = licenseUIEnabled && (availableTool.licenseInfo?.type == LicenseType.FALLBACK)
    // A missing freshness period means the tool is neither new nor revealable.
    val toolIsNew = freshness?.isFresh() ?: false
    val triggerToolReveal = freshness?.canBeUpgradedTo(Freshness.Revealed) ?: false

    Tool(
        leading = {
            VerticalZebra(
                height = 1.unit,
                modifier = Modifier.width(220.dp),
                content = availableToolZebraContent(availableTool, i18n, toolIsNew, isGeneralLicense, isFallbackLicense)
            )
        },
        accessibilityText = availableTool.accessibleContent.localize(i18n),
        modifier = modifier
            .onRightClick { descriptionExpanded.value = true }
            .run {
                // Reveal tracking is attached only for a new tool whose freshness can still move
                // to Revealed, and not while the parent is toggling; otherwise the modifier is
                // returned unchanged.
                if (!parentToggling && toolIsNew && triggerToolReveal) {
                    // This callback runs again on every layout or position change, so onRevealed
                    // can fire several times while the row stays in range until recomposition
                    // drops the tracking.
                    onGloballyPositioned { coord ->
                        val pixelsInViewport = 60f * density
                        // The tool counts as revealed once it is positioned within the viewport widened by this margin.
                        val revealRange = -pixelsInViewport..(viewportHeight + pixelsInViewport)
                        // Only the row's top edge is tested. With density 2 the margin is 120 px,
                        // so an 800 px viewport gives a range of -120..920.
                        if (coord.positionInWindow().y in revealRange) {
                            onRevealed()
                        }
                    }
                } else {
                    this
                }
            },
        padding = availableToolItemPadding,
        interactionSource = interactionSource,
        icon = { size -> ToolIcon(availableTool.icon, size = size) },
        onClick = remember(statisticsManagerService, availableTool, navigator, remDevId) {
            {
                navigator.navigateTo(
                    Destination.ToolSettings(
                        remDevId,
                        availableTool.toolId
                    )
                )
                statisticsManagerService.logger.logVararg(Fus.Counters.UI.availableTools) {
                    action = FusEnums.UIAction.DETAILS
                    generator = FusEnums.UIGenerator.MOUSE
                    tool = availableTool.toolId
                    source = FusEnums.UISource.TOOL_TAB
                    build = availableTool.latestBuildNumber
                }
            }
        },
        content = {
            AvailableToolDescription(
                availableTool,
                descriptionExpanded,
                modifier = if (availableTool.description.isEmpty()) Modifier else Modifier.padding(top = 0.75.unit),
                onInstall = remember(statisticsManagerService, availableTool, install) {
                    {
                        // The event is logged before install runs, so it is recorded even if
                        // install fails.
                        statisticsManagerService.logger.logVararg(Fus.Counters.UI.availableTools) {
                            action = FusEnums.UIAction.INSTALL
                            generator = FusEnums.UIGenerator.MOUSE
                            tool = availableTool.toolId
                            source = FusEnums.UISource.TOOL_TAB
                            build = availableTool.latestBuildNumber
                        }
                        // false requests a managed install.
                        install(AvailableToolInstallation(false))
                    }
                },
                onUnmanagedInstall = remember(statisticsManagerService, availableTool, install) {
                    {
                        statisticsManagerService.logger.logVararg(Fus.Counters.UI.availableTools) {
                            action = FusEnums.UIAction.INSTALL_AN_UNMANAGED_INSTANCE
                            generator = FusEnums.UIGenerator.MOUSE
                            tool = availableTool.toolId
                            source = FusEnums.UISource.TOOL_TAB
                            build = availableTool.latestBuildNumber
                        }
                        // true requests an unmanaged instance.
                        install(AvailableToolInstallation(true))
                    }
                },
            )
        },
        trailing = { ToolAction(isHovered) }
    )
}
