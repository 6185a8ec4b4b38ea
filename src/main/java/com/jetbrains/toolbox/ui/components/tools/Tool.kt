/*
 * Renders the rows of the tools list in Compose: installed tools, available tools and subscription
 * items. InstalledTool and AvailableTool both build their rows through the shared Tool composable,
 * which wraps LargeItem and merges every child's semantics into one content description.
 * InstalledTool reads composition locals, view-model flows and enterprise settings, then supplies
 * a title, a badged icon, a status description and InstalledToolMenu as the row's action. Its row
 * click and the enterprise dialog's open-anyway button both call installedToolHandleClick, and
 * they share the same MutableState holders for the dialog and the configuration status.
 * AvailableTool opens the tool's detail screen, logs Fus counters for its open and install
 * actions, and reports when a fresh tool is positioned near the viewport. The private helpers at
 * the end build the Fus payloads, version labels and animation specs that the composables above
 * use.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setText
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.tools.model.Freshness
import com.jetbrains.toolbox.tools.model.licensing.LicenseType
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalEnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalUseBackgroundEffects
import com.jetbrains.toolbox.ui.REPORT_ISSUE_URL
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.MoreIcon
import com.jetbrains.toolbox.ui.components.NewToolInstallUnmanagedInfo
import com.jetbrains.toolbox.ui.components.NewToolUninstallInfo
import com.jetbrains.toolbox.ui.components.StandardBadges
import com.jetbrains.toolbox.ui.components.ToolIcon
import com.jetbrains.toolbox.ui.components.ToolIcon as ToolIconComponent
import com.jetbrains.toolbox.ui.components.WhatsNewInToolLink
import com.jetbrains.toolbox.ui.components.layout.DefaultItemContentPadding
import com.jetbrains.toolbox.ui.components.layout.ItemContentFlow
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.ui.components.layout.AvailableToolItemPadding
import com.jetbrains.toolbox.ui.components.layout.DefaultGatewayItemContentPadding
import com.jetbrains.toolbox.ui.LocalEnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolData
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ToolDescriptionViewState
import com.jetbrains.toolbox.viewmodel.tools.PyCharmRenaming
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.ContextHelpImageSize
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.HoverableIcon
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.decorations.onRightClick
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.islandShape
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.layout.WithBadge
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * How long a PendingStatus description mode must last before ToolIcon swaps its badge to Progress.
 * ToolIcon's LaunchedEffect waits this long, so a pending status that clears within one second
 * never shows the progress badge.
 */
internal val PendingStatusDisplayTimeout = 1.seconds
internal val DelayedStatusDisplayTimeout = 2.seconds

/**
 * Composes one installed-tool row. A right-click anywhere on the row opens the same menu as the
 * more icon, because both use contextMenuExpandedState. The click handler gets the dialog and
 * status holders as MutableState objects, so the click path can change them.
 */
@Composable
fun InstalledTool(
    toolState: InstalledToolViewState,
    toolsListViewModel: ToolsListViewModel,
    draggable: Boolean,
    opening: Boolean,
    modifier: Modifier = Modifier,
    onLaunchRequest: (RunAsMode?, Boolean?) -> Unit,
    onUninstallRequest: (NewToolUninstallInfo) -> Unit,
    onInstallUnmanagedRequest: (NewToolInstallUnmanagedInfo) -> Unit,
) {

    val layoutDirection = LocalLayoutDirection.current

    val gatewayIntegration = LocalGatewayIntegration.current

    val i18n = LocalI18n.current

    // Tracks whether the row holds focus; it is written only by onFocusChangedLambda below.
    val isFocused = remember { mutableStateOf(false) }
    // Shared by the row's right-click modifier and InstalledToolMenu, so setting it to true from
    // either place expands the same menu.
    val contextMenuExpandedState = remember { mutableStateOf(false) }

    val mode = toolState.description.mode
    val beingConfiguredByEnterprise = toolState.isBeingConfiguredByEnterprise
    // Reset whenever the description mode or the enterprise configuration state changes
    val displayConfigurationByEnterpriseStatus = remember(mode, beingConfiguredByEnterprise) { mutableStateOf(false) }
    // Visibility of EnterpriseConfigurationInProgressDialog. It is remembered without keys, so it
    // survives mode changes. The dialog's OK and open-anyway handlers set it back to false.
    val showEnterpriseConfigurationInProgressDialog = remember { mutableStateOf(false) }


    // Always the gateway item padding here; contentPadding below resolves its start and end sides
    // against the current layout direction.
    val itemContentPadding = DefaultGatewayItemContentPadding

    // Kept as a State and handed on unread, so the license flag is read inside the badge content
    // and not in this composable's own scope.
    val licenseUIEnabledState = toolsListViewModel.licenseUIEnabled.collectAsState()

    // The enterprise settings flow can hold null, which is why every read below uses safe calls.
    val settings by LocalEnterpriseToolboxSettingsProvider.current.settings.collectAsState()

    // True only for an unmanaged tool whose enterprise settings explicitly allow unmanaged IDE
    // installation. A null settings object or a null flag yields false.
    val showUnmanagedToolInstallation =
        toolState.isUnmanaged && settings?.allowUnmanagedIdeInstallation?.value == true

    // Read into a plain Boolean so the dialog call receives a value, and this composable
    // recomposes when the dialog is shown or hidden.
    val showEnterpriseConfigurationInProgressDialogState = showEnterpriseConfigurationInProgressDialog.value
    // No remember keys are needed, because the lambda captures only the remembered visibility
    // holder, which keeps its identity across recompositions.
    val onCloseRequest = remember { { _: EventGenerator -> showEnterpriseConfigurationInProgressDialog.value = false } }
    // Open-anyway path of the enterprise dialog. It hides the dialog first, then calls the same
    // handler as a row click but with true as the last argument. Its remember keys match those of
    // the row click, so both lambdas are rebuilt together when the tool state or the callbacks
    // change.
    val onOpenRequest = remember(toolState, showUnmanagedToolInstallation, toolsListViewModel, displayConfigurationByEnterpriseStatus, onLaunchRequest) {
        { _: EventGenerator ->
            showEnterpriseConfigurationInProgressDialog.value = false
            installedToolHandleClick(
                toolState,
                showUnmanagedToolInstallation,
                toolsListViewModel,
                onLaunchRequest,
                displayConfigurationByEnterpriseStatus,
                showEnterpriseConfigurationInProgressDialog,
                true
            )
        }
    }
    // Called on every composition, but the dialog composes nothing unless the visibility flag is
    // true.
    EnterpriseConfigurationInProgressDialog(
        showEnterpriseConfigurationInProgressDialogState,
        onCloseRequest,
        onOpenRequest
    )

    // Title and badges are lambdas that take the Modifier given by ToolTitleFlowRow, so both can
    // carry its baseline alignment.
    val installedToolTitle = @Composable {
        ToolTitleFlowRow(
            title = { ToolTitleContent(toolState, i18n)(it) },
            badges = { ToolBadgesRowContent(toolState, licenseUIEnabledState)(it) },
        )
    }

    // Localized once per composition; Tool sets it as the merged row's content description, which
    // screen readers announce in place of the children's text.
    val accessibleDescription = toolState.accessibleContent.localize(i18n)

    // No keys are needed, because the lambda only writes the remembered isFocused holder.
    val onFocusChangedLambda: (FocusState) -> Unit = remember { { focusState -> isFocused.value = focusState.isFocused } }
    // The caller's modifier comes first, then focus tracking, the right-click menu trigger and the
    // test tag keyed by the tool name.
    val toolItemModifier = modifier
        .onFocusChanged(onFocusChangedLambda)
        .onRightClick(onClick = remember { { contextMenuExpandedState.value = true } })
        .testTag(ToolsListTestTags.installedToolTestTag(toolState.name))

    // Turns the relative padding into explicit values for the current direction. In a
    // left-to-right layout, start maps to the left edge; in a right-to-left layout it maps to the
    // right edge.
    val contentPadding = PaddingValues(
        start = itemContentPadding.calculateStartPadding(layoutDirection),
        top = itemContentPadding.calculateTopPadding(),
        end = itemContentPadding.calculateEndPadding(layoutDirection),
        bottom = itemContentPadding.calculateBottomPadding()
    )

    // LargeItem decides the icon size. The configuration-status flag is read inside this lambda,
    // so flipping it recomposes only the icon content.
    val leadingIcon = @Composable { size: Dp ->
        ToolIcon(
            toolState = toolState,
            size = size,
            displayConfigurationByEnterpriseStatus = displayConfigurationByEnterpriseStatus.value
        )
    }

    // Only tools that can run and have no child tools react to a click
    val onClick = if (toolState.childTools.isEmpty() && toolState.canRun) {
        // Row click runs installedToolHandleClick with false as its last argument, the counterpart
        // of onOpenRequest's true. It is remembered against every captured value, so it is rebuilt
        // whenever one of them changes.
        remember(toolState, showUnmanagedToolInstallation, toolsListViewModel, displayConfigurationByEnterpriseStatus, onLaunchRequest) {
            {
                installedToolHandleClick(
                    toolState,
                    showUnmanagedToolInstallation,
                    toolsListViewModel,
                    onLaunchRequest,
                    displayConfigurationByEnterpriseStatus,
                    showEnterpriseConfigurationInProgressDialog,
                    false
                )
            }
        }
    } else {
        // With a null onClick, Tool and LargeItem give the row no click action. This covers tools
        // that have child tools and tools that cannot run.
        null
    }

    // The cancel callback is remembered inside this description lambda, keyed on the view model
    // and tool state. It cancels whatever is in progress on the tool's channelId.
    val description: @Composable ColumnScope.() -> Unit = {
        val description = toolState.description

        ToolDescription(
            state = description,
            opening = opening,
            displayConfigurationByEnterpriseStatus = displayConfigurationByEnterpriseStatus.value,
            onCancelProgressRequest = remember(toolsListViewModel, toolState) { { toolsListViewModel.cancel(toolState.channelId) } },
            modifier = Modifier.padding(end = 1.5.unit)
        )
    }

    // Quit and force quit exist only while the tool is running. Both call shutdownTool on the
    // channel, with false for quit and true for force quit. Passing null leaves both items out of
    // the menu.
    Tool(
        title = installedToolTitle,
        accessibleContent = accessibleDescription,
        modifier = toolItemModifier,
        contentPadding = contentPadding,
        icon = leadingIcon,
        isDraggable = draggable,
        onClick = onClick,
        description = description,
        action = {
            InstalledToolMenu(
                toolState = toolState,
                toolsListViewModel = toolsListViewModel,
                onLaunchRequest = onLaunchRequest,
                onUninstallRequest = onUninstallRequest,
                quitAction = if (toolState.isRunning) { { toolsListViewModel.shutdownTool(toolState.channelId, false) } } else null,
                forceQuitAction = if (toolState.isRunning) { { toolsListViewModel.shutdownTool(toolState.channelId, true) } } else null,
                contextExpandedState = contextMenuExpandedState,
                onInstallUnmanagedRequest = onInstallUnmanagedRequest
            )
        }
    )
}


/**
 * Shows a 16 dp red warning icon. Its hover tooltip carries the localized message in body1 style,
 * tinted with the same status red. The icon has no content description of its own.
 */
@Composable
internal fun ToolUpdateFailedNotice(tooltip: LocalizableString, modifier: Modifier = Modifier) {
    TooltipArea(
        text = tooltip.localize(LocalI18n.current),
        modifier = modifier,
        textStyle = MaterialTheme.typography.body1.copy(color = CrystalPalette.Statuses.red.current),
    ) {
        Icon(GenericImageKeys.warning, null, 16.dp, tint = CrystalPalette.Statuses.red.current)
    }
}

/**
 * Draws a subscription item either plainly or, when background effects are on, with hover
 * animation. Hovering animates the background alpha and the description color toward their hovered
 * values using subscriptionAnimation. Leaving snaps both back at once.
 */
@Composable
fun AvailableSubscription(
    subscription: SubscriptionViewState,
    modifier: Modifier = Modifier,
    shape: Shape = islandShape,
) {
    // The clip shape comes before the caller's modifier in the plain branch. In the animated
    // branch, the clip is on the outer layout and the caller's modifier goes to the content.
    if (!LocalUseBackgroundEffects.current) {
        // Without background effects the subscription is shown without hover animations.
        NonAnimatedAvailableSubscription(subscription, Modifier.clip(shape).then(modifier))
    } else {
        // This source is passed into SubscriptionContent, so hover events on the content drive
        // isHovered here.
        val interactionSource = remember { MutableInteractionSource() }
        // Kept as a State as well as delegated, because the background composable takes the State
        // object itself.
        val isHoveredState = interactionSource.collectIsHoveredAsState()
        val isHovered by isHoveredState
        val background = subscription.background
        val animation = background.animation
        // For example, with opacity running from 0.3 to 1.0, hovering animates alpha from 0.3 to
        // 1.0 over 1200 ms after a 100 ms delay. Moving away snaps it back to 0.3.
        val targetAlpha =
            if (isHovered) animation.opacity.to else animation.opacity.from
        val alphaState =
            animateFloatAsState(targetAlpha, if (isHovered) subscriptionAnimation() else snap())
        // The description switches from secondary to primary text color on hover, with the same
        // timing as the alpha.
        val targetDescriptionColor =
            if (isHovered) CrystalPalette.General.primaryText.current else CrystalPalette.General.secondaryText.current
        val descriptionColor by
            animateColorAsState(targetDescriptionColor, if (isHovered) subscriptionAnimation() else snap())
        // Two-pass layout. The content is measured first under the incoming constraints, and the
        // size it reports then fixes the background's constraints.
        SubcomposeLayout(Modifier.clip(shape)) { constraints ->
            val placeables = subcompose("content") {
                SubscriptionContent(subscription, interactionSource, modifier, descriptionColor)
            }.map { it.measure(constraints) }
            // The item takes its width and height from the largest measured content child. If the
            // content emits nothing, it falls back to the minimum constraints.
            val width = placeables.maxOfOrNull { it.width } ?: constraints.minWidth
            val height = placeables.maxOfOrNull { it.height } ?: constraints.minHeight
            // The background is sized to the content and placed first, so it draws under it.
            val backgroundPlaceables = subcompose("background") {
                // The height argument is scaled by heightRatio and truncated. For example, height
                // 200 with ratio 0.75 passes 150. The placeable itself is still measured at
                // exactly width by height.
                AvailableSubscriptionBackgroundPlaceables(animation, background, this, width, (height * background.heightRatio).toInt(), isHoveredState, alphaState)()
            }.map { it.measure(Constraints.fixed(width, height)) }
            // The layout reports the content's size, so the background never changes the item's
            // footprint.
            layout(width, height) {
                backgroundPlaceables.forEach { it.place(0, 0) }
                placeables.forEach { it.place(0, 0) }
            }
        }
    }
}

/**
 * Plain variant: it gets a fresh interaction source and omits the color argument. No hover
 * animation happens here.
 */
@Composable
private fun NonAnimatedAvailableSubscription(subscription: SubscriptionViewState, modifier: Modifier = Modifier) {
    SubscriptionContent(subscription, remember { MutableInteractionSource() }, modifier)
}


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
    // Set to true by a right-click on the row and passed to AvailableToolDescription as its
    // context-menu expanded state. In effect it drives the install menu, not the description text.
    val descriptionExpanded = remember { mutableStateOf(false) }
    val navigator = LocalNavigator.current
    val statisticsManagerService = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    // Passed into every screen this row navigates to, so the detail screen opens for the same
    // environment.
    val remDevId = LocalRemoteEnvironmentId.current
    val interactionSource = remember { MutableInteractionSource() }
    // Tool receives this same interaction source, so hovering the row toggles the arrow in
    // ToolAction.
    val isHovered by interactionSource.collectIsHoveredAsState()
    val viewportHeight = LocalViewportSize.current.height
    val density = LocalDensity.current.density
    val freshness = availableTool.freshnessPeriod
    // Both license flags are false whenever the license UI is disabled or licenseInfo is null.
    val isGeneralLicense = licenseUIEnabled && availableTool.licenseInfo?.type == LicenseType.GENERAL
    val isFallbackLicense = licenseUIEnabled && (availableTool.licenseInfo?.type == LicenseType.FALLBACK)
    // A null freshness period counts as neither new nor revealable.
    val toolIsNew = freshness?.isFresh() ?: false
    val triggerToolReveal = freshness?.canBeUpgradedTo(Freshness.Revealed) ?: false

    Tool(
        title = {
            VerticalZebra(
                spacing = 1.unit,
                modifier = Modifier.width(220.dp),
                content = { AvailableToolColumn(availableTool, i18n, toolIsNew, isGeneralLicense, isFallbackLicense) }
            )
        },
        accessibleContent = availableTool.name,
        modifier = modifier
            .onRightClick { descriptionExpanded.value = true }
            .run {
                // Only tools that are fresh and can still be upgraded to Revealed attach the
                // position listener, and only while the parent is not toggling. Otherwise the
                // modifier chain passes through unchanged.
                if (!parentToggling && toolIsNew && triggerToolReveal) {
                    // The margin scales with density. At density 2 it is 120, so with a viewport
                    // height of 800 the range is -120 to 920, and a row at y 900 counts as
                    // revealed.
                    onGloballyPositioned { coord ->
                        val pixelsInViewport = 60f * density
                        // The tool counts as revealed once it is positioned within the viewport widened by this margin.
                        val revealRange = -pixelsInViewport..(viewportHeight + pixelsInViewport)
                        // This runs each time the positioning callback fires while the row is in
                        // range, so onRevealed can be called more than once.
                        if (coord.positionInWindow().y in revealRange) {
                            onRevealed()
                        }
                    }
                } else {
                    this
                }
            },
        contentPadding = AvailableToolItemPadding,
        interactionSource = interactionSource,
        icon = { size -> ToolIcon(availableTool.icon, size = size) },
        onClick = remember(statisticsManagerService, availableTool, navigator, remDevId) {
            {
                // Navigation happens before logging; both use the same tool id.
                navigator.navigate(
                    Screen.NewAvailableTool(
                        remDevId,
                        availableTool.toolId,
                        availableTool.name
                    )
                )
                // Logs an open from the tools tab, with the tool id and latest build number.
                statisticsManagerService.logger.logVararg(Fus.Counters.UI.availableTools) {
                    action = FusEnums.UIAction.OPEN
                    generator = FusEnums.UIGenerator.MOUSE
                    tool = availableTool.toolId
                    source = FusEnums.UISource.TOOL_TAB
                    build = availableTool.latestBuildNumber
                }
            }
        },
        description = {
            AvailableToolDescription(
                availableTool,
                descriptionExpanded,
                modifier = if (availableTool.description.isEmpty()) Modifier else Modifier.padding(top = 0.75.unit),
                onInstallRequest = remember(statisticsManagerService, availableTool, install) {
                    {
                        // The event is logged before install is called, so it is recorded even if
                        // the install callback fails.
                        statisticsManagerService.logger.logVararg(Fus.Counters.UI.availableTools) {
                            action = FusEnums.UIAction.INSTALL
                            generator = FusEnums.UIGenerator.MOUSE
                            tool = availableTool.toolId
                            source = FusEnums.UISource.TOOL_TAB
                            build = availableTool.latestBuildNumber
                        }
                        // false asks for a managed installation; the unmanaged request below
                        // passes true.
                        install(AvailableToolInstallation(false))
                    }
                },
                onInstallUnmanagedRequest = remember(statisticsManagerService, availableTool, install) {
                    {
                        statisticsManagerService.logger.logVararg(Fus.Counters.UI.availableTools) {
                            action = FusEnums.UIAction.INSTALL_AN_UNMANAGED_INSTANCE
                            generator = FusEnums.UIGenerator.MOUSE
                            tool = availableTool.toolId
                            source = FusEnums.UISource.TOOL_TAB
                            build = availableTool.latestBuildNumber
                        }
                        install(AvailableToolInstallation(true))
                    }
                },
            )
        },
        action = { ToolAction(isHovered) }
    )
}


/**
 * Size in dp shared by the box and the icon, so the action slot keeps its 20 dp size whether or
 * not the icon is shown.
 */
private val AvailableToolActionSize = 20f

/**
 * Reserves a fixed square so the row does not shift when hover adds or removes the icon. The
 * default key is the right arrow, and the tooltip reads Show details.
 */
@Composable
fun ToolAction(
    isHovered: Boolean,
    modifier: Modifier = Modifier,
    iconModifier: Modifier = Modifier,
    imageKey: ImageKey = GenericImageKeys.arrowRight,
) {
    val i18n = LocalI18n.current

    Box(
        modifier = modifier.size(AvailableToolActionSize.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The action icon is only shown while the tool row is hovered.
        if (isHovered) {
            TooltipArea(i18n.tr("Show details")) {
                HoverableIcon(
                    key = imageKey,
                    modifier = iconModifier,
                    size = AvailableToolActionSize.dp,
                )
            }
        }
    }
}

/**
 * One-item menu that offers an unmanaged installation. Its expanded state is passed in, so a
 * right-click elsewhere can open it too.
 */
@Composable
internal fun InstallUnmanagedToolMenu(
    availableTool: AvailableToolViewState,
    contextExpandedState: MutableState<Boolean>,
    onClickInstallUnmanaged: () -> Unit,
) {
    val i18n = LocalI18n.current

    // The anchor is the more icon, labelled with the tool name through the {{toolName}}
    // placeholder.
    ItemMenu(
        tooltip = i18n.tr("Tool actions"),
        items = listOf(
            MenuItem(
                text = i18n.tr("Install an unmanaged instance"),
                onClick = onClickInstallUnmanaged,
            ),
        ),
        modifier = Modifier.testTag("availableToolMenu"),
        contextExpandedState = contextExpandedState,
        anchorContent = {
            MoreIcon(it, i18n.tr("{{toolName}} menu", "toolName" to availableTool.name))
        },
    )
}


/**
 * Description line of an available tool. An inner, tighter group holds the content built by
 * availableToolDescriptionContent, and a non-commercial label may follow it.
 */
@Composable
private fun AvailableToolDescription(
    availableTool: AvailableToolViewState,
    contextMenuExpandedState: MutableState<Boolean>,
    modifier: Modifier = Modifier,
    onInstallRequest: () -> Unit,
    onInstallUnmanagedRequest: () -> Unit,
) {

    val i18n = LocalI18n.current
    val statistics = LocalStatisticsManager.current
    // Passed on as a State, so the enterprise settings are read by the content builder and not
    // here.
    val settingsState =
        LocalEnterpriseToolboxSettingsProvider.current.settings.collectAsState()

    val licenseInfo = availableTool.licenseInfo
    // A null licenseInfo means no non-commercial label.
    val freeForNonCommercialUse = licenseInfo?.type == LicenseType.NON_COMMERCIAL

    HorizontalZebra(
        spacing = 1.25.unit,
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The inner group uses 0.5-unit spacing, while the outer row uses 1.25 units, so the label
        // sits further from the content than the content items sit from each other.
        HorizontalZebra(spacing = 0.5.unit, verticalAlignment = Alignment.CenterVertically) {
            availableToolDescriptionContent(
                i18n,
                availableTool,
                contextMenuExpandedState,
                onInstallUnmanagedRequest,
                statistics,
                onInstallRequest,
                settingsState
            )
        }

        // Shown only for non-commercial licenses; the test tag stays fixed regardless of locale.
        if (freeForNonCommercialUse) Text(
            text = i18n.tr("Free non-commercial use"),
            modifier = Modifier.testTag("Non-commercial: free")
        )
    }
}

/**
 * Common row builder for installed and available tools. It passes the given slots to LargeItem and
 * merges descendant semantics under accessibleContent. When isDraggable is true, it adds a
 * drag-handle pre-action with a reorder tooltip.
 */
@Composable
internal fun Tool(
    title: @Composable () -> Unit,
    accessibleContent: String,
    modifier: Modifier = Modifier,
    preActionModifier: Modifier = Modifier,
    contentPadding: PaddingValues = DefaultItemContentPadding,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    indication: Indication = LocalIndication.current,
    icon: @Composable ((Dp) -> Unit)? = null,
    isDraggable: Boolean = false,
    onClick: (() -> Unit)? = null,
    description: @Composable (ColumnScope.() -> Unit)? = null,
    action: @Composable (RowScope.() -> Unit)? = null,
) {
    // Rebuilt only when the accessible text changes, so the semantics modifier stays stable across
    // other recompositions.
    val semanticsAction: SemanticsPropertyReceiver.() -> Unit = remember(accessibleContent) {
        { contentDescription = accessibleContent }
    }

    // With mergeDescendants set to true, the children's semantics fold into one node that carries
    // the content description.
    LargeItem(
        title = { title() },
        modifier = modifier.semantics(mergeDescendants = true, semanticsAction),
        onClick = onClick,
        contentPadding = contentPadding,
        interactionSource = interactionSource,
        indication = indication,
        icon = icon,
        // Drag handle with a tooltip, only for draggable items
        preAction = if (isDraggable) {
            { _ ->
                TooltipArea(
                    tooltip = {
                        Text(
                            text = LocalI18n.current.tr("Hold and drag to move the item to reorder"),
                            modifier = Modifier.padding(0.5.unit)
                        )
                    },
                ) {
                    // The caller's preActionModifier wraps only the drag icon. It has no effect
                    // when isDraggable is false.
                    Box(modifier = preActionModifier) {
                        // No content description here, because the row's merged description and
                        // the tooltip already give the wording.
                        Icon(
                            key = GenericImageKeys.drag,
                            contentDescription = null
                        )
                    }
                }
            }
        } else {
            null
        },
        action = action,
        description = description
    )
}


@Composable
internal fun ToolTitleContextHelp(text: String, iconDescription: String) {
  // Links in the tagged help text open through the platform URI handler.
  val uriHandler = LocalUriHandler.current
  // The information icon has a fixed 2-unit size, and the help text appears in the popup content.
  ContextHelp(
    contentDescription = iconDescription,
    icon = GenericImageKeys.information,
    modifier = Modifier.requiredSize(2.unit),
    imageSize = ContextHelpImageSize,
  ) {
    // remember is keyed on the handler, so the method reference is rebuilt only if a different
    // handler is provided.
    TaggedText(text = text, onLinkClick = remember(uriHandler) { uriHandler::openUri })
  }

}

/**
 * The most common pattern we use for tool title is a [FlowRow] with one [ToolBadgesRow] and one
 * [Text].
 *
 * This helper function improves the reusability of this pattern.
 */
@Composable
internal fun ToolTitleFlowRow(
  title: @Composable (Modifier) -> Unit,
  badges: @Composable (Modifier) -> Unit,
  modifier: Modifier = Modifier,
) {
  // FlowRow moves the badges to the next line when they don't fit beside the title, with 1 unit
  // between items.
  FlowRow(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(1.unit)) {
    // The title and badges align on their text baseline. The title also gets a 19 dp minimum
    // height.
    title(Modifier.alignByBaseline().heightIn(min = 19.dp))
    badges(Modifier.alignByBaseline())
  }
}

/**
 * Shows up to six badges in a fixed order: New, Free, Licensed, unified product, Unmanaged,
 * Fallback. Only the Free badge receives fusContext.
 */
@Composable
internal fun ToolBadgesRow(
  modifier: Modifier = Modifier,
  isNew: Boolean = false,
  isFree: Boolean = false,
  isLicensed: Boolean = false,
  isFallback: Boolean = false,
  isRenamed: Boolean = false,
  isUnmanaged: Boolean = false,
  toolIsInstalled: Boolean,
  fusContext: (FusFieldDescriptions.UIToolAction) -> Unit,
) {
  val i18n = LocalI18n.current
  val settings by LocalEnterpriseToolboxSettingsProvider.current.settings.collectAsState()
  // The Unmanaged badge needs both the flag and enterprise permission. A null settings object or
  // flag counts as not allowed.
  val shouldShowUnmanagedBadge =
    isUnmanaged && (settings?.allowUnmanagedIdeInstallation?.value ?: false)
  val shouldShowBadgeRow: Boolean =
    isNew || isFree || isLicensed || isRenamed || shouldShowUnmanagedBadge || isFallback

  // Only render the zebra if there is any badge we're going to show.
  if (shouldShowBadgeRow) {
    HorizontalZebra(spacing = 1.unit, modifier = modifier) {
      if (isNew) StandardBadges.New()
      if (isFree) StandardBadges.Free(fusContext = fusContext)
      if (isLicensed) StandardBadges.Licensed()
      if (isRenamed)
        // The tooltip text for the unified-product badge depends on whether the tool is installed.
        StandardBadges.UnifiedProduct(tooltipText = PyCharmRenaming.getBadgeTooltipText(i18n, toolIsInstalled))
      if (shouldShowUnmanagedBadge) StandardBadges.Unmanaged()
      if (isFallback) StandardBadges.Fallback()
    }
  }
}


  /**
   * Variant for project rows: it shows the version but never the opening state, what's-new links
   * or a cancel action.
   */
  @Composable
  fun ProjectToolDescription(
    state: InstalledToolViewState.ToolDescriptionViewState,
    displayConfigurationByEnterpriseStatus: Boolean,
    modifier: Modifier = Modifier
  ) {
    ToolDescriptionLayout(
      state = state,
      displayToolVersion = true,
      opening = false,
      displayConfigurationByEnterpriseStatus = displayConfigurationByEnterpriseStatus,
      displayWhatsNew = false,
      modifier = modifier,
      onCancelProgressRequest = null
    )
  }

  /**
   * Chooses the icon badge. The enterprise configuration progress badge wins, but only while the
   * mode is NoContent. Otherwise, with LocalGatewayIntegration true, RUNNING gives Active and
   * ERROR gives Error. Anything else gives no badge.
   */
  @Composable
  private fun ToolIcon(toolState: InstalledToolViewState, size: Dp, displayConfigurationByEnterpriseStatus: Boolean) {
    val isGatewayConnected = LocalGatewayIntegration.current
    // Example: a running tool whose configuration flag is set while its mode is NoContent gets
    // Progress, not Active.
    val badge = if (displayConfigurationByEnterpriseStatus
        && toolState.description.mode == InstalledToolViewState.ToolDescriptionViewState.ContentMode.NoContent
    ) {
      Badge.Progress
    } else if (isGatewayConnected) {
      when {
        toolState.toolStatus == ToolStatus.RUNNING -> Badge.Active
        toolState.toolStatus == ToolStatus.ERROR -> Badge.Error
        else -> Badge.None
      }
    } else {
      Badge.None
    }

    // Remembered across mode changes and driven only by the LaunchedEffect below.
    var displayDelayedProgress by remember { mutableStateOf(false) }

    // A delayed pending status overrides every other badge with Progress.
    WithBadge(if (displayDelayedProgress) Badge.Progress else badge) {
      ToolIconComponent(
        icon = toolState.icon,
        size = size,
        enabled = toolState.isEnabled
      )
    }

    // Show the progress badge only once a pending status has lasted longer than the timeout
    LaunchedEffect(toolState.description.mode) {
      // The effect restarts whenever the mode changes. Leaving PendingStatus before the second
      // passes cancels the delay, and the restart resets the flag to false. Moving to a different
      // pending status starts a new one-second wait.
      if (toolState.description.mode is InstalledToolViewState.ToolDescriptionViewState.ContentMode.PendingStatus) {
        delay(PendingStatusDisplayTimeout)
        displayDelayedProgress = true
      } else {
        displayDelayedProgress = false
      }
    }
  }

  /**
   * Description for the main installed-tool row: it passes the opening flag, enables what's-new
   * links and requires a cancel callback.
   */
  @Composable
  private fun ToolDescription(
    state: InstalledToolViewState.ToolDescriptionViewState,
    opening: Boolean,
    displayConfigurationByEnterpriseStatus: Boolean,
    modifier: Modifier = Modifier,
    onCancelProgressRequest: () -> Unit
  ) {
    ToolDescriptionLayout(
      state = state,
      displayToolVersion = true,
      opening = opening,
      displayConfigurationByEnterpriseStatus = displayConfigurationByEnterpriseStatus,
      displayWhatsNew = true,
      modifier = modifier,
      onCancelProgressRequest = onCancelProgressRequest
    )
  }


// Lays out the description of an installed tool: version, pending status,
// notices and what's-new links.
@Composable
private fun ToolDescriptionLayout(
  state: ToolDescriptionViewState,
  displayToolVersion: Boolean,
  opening: Boolean,
  displayConfigurationByEnterpriseStatus: Boolean,
  displayWhatsNew: Boolean,
  modifier: Modifier = Modifier,
  onCancelProgressRequest: (() -> Unit)?,
) {
  // Items stack with 0.75-unit spacing in a fixed order: version, status content, notice, then
  // what's new.
  val i18n = LocalI18n.current
  VerticalZebra(
    spacing = 0.75.unit,
    modifier = modifier,
  ) {
    if (displayToolVersion) {
      // When the local counterpart is missing, the version gets a tooltip saying that a click
      // downloads the tool first.
      if (state.localCounterpartStatus.isMissing) {
        TooltipArea(text = i18n.tr("Clicking on this tool will download it locally before opening")) {
          ToolVersion(state, opening)
        }
      }
      else {
        ToolVersion(state, opening)
      }
    }
    // The when covers each content mode. NoContent is matched as an object, while the other modes
    // carry data.
    when (val contentMode = state.mode) {
      is ToolDescriptionViewState.ContentMode.PendingStatus -> {
        // shown only after a short delay
        val displayActiveStatus by produceState(false) {
          // produceState starts at false and flips after 200 ms. Leaving this branch drops the
          // state, so re-entering the branch waits again.
          delay(200)
          value = true
        }
        if (displayActiveStatus) {
          ItemContentFlow {
            Text(text = i18n.tr(contentMode.status))
          }
        } // else display nothing
      }
      is ToolDescriptionViewState.ContentMode.ActiveStatus -> ToolActiveStatusRow(contentMode.state, onCancelProgressRequest)
      is ToolDescriptionViewState.ContentMode.DelayedActiveStatus -> {
        // shown only after a short delay
        val displayActiveStatus by produceState(false) {
          // Same 200 ms delay as the pending branch, so short-lived active states never appear.
          delay(200)
          value = true
        }
        if (displayActiveStatus) {
          ToolActiveStatusRow(contentMode.state, onCancelProgressRequest)
        }
      }
      // NoContent shows text only while enterprise configuration is in progress.
      ToolDescriptionViewState.ContentMode.NoContent -> {
        if (displayConfigurationByEnterpriseStatus) {
          Text(i18n.tr("Configuring…"))
        }
      }
      is ToolDescriptionViewState.ContentMode.PendingUpdateTooltip -> Text(
        text = contentMode.text,
        modifier = Modifier.semantics { this.text = AnnotatedString(contentMode.accessibilityText) }
      )
    }
    // Any notice shows below the status, whatever the mode.
    val notice = state.notice
    notice?.let {
      ToolNotice(notice)
    }

    // Project rows pass false here, so only the main row shows the what's-new link.
    if (displayWhatsNew) {
      state.whatsNew?.let {
        WhatsNewInToolLink(
          state = it,
          sourceForFUS = FusEnums.UISource.TOOL_TAB,
          modifier = Modifier.testTag("InstalledToolWhatsNew.WhatsNew"),
          displayForUpdate = true,
          displayVersion = false,
        )
      }
    }
  }
}


// Builds the action menu of an installed tool: the main items, then a separator and the
// quit, update, downgrade and uninstall items when any of them apply.
@Composable
internal fun InstalledToolMenu(
    toolState: InstalledToolViewState,
    toolsListViewModel: ToolsListViewModel,
    onLaunchRequest: (RunAsMode?, Boolean?) -> Unit,
    onUninstallRequest: (NewToolUninstallInfo) -> Unit,
    quitAction: (() -> Unit)?,
    forceQuitAction: (() -> Unit)?,
    contextExpandedState: MutableState<Boolean>,
    onInstallUnmanagedRequest: (NewToolInstallUnmanagedInfo) -> Unit,
) {
    // Every item below navigates through this navigator, and the screens take remDevId for the
    // environment.
    val navigator = LocalNavigator.current
    val settingsDelegate = LocalSettingsManager.current.settings.collectAsState()
    val enterpriseToolboxSettingsDelegate = LocalEnterpriseToolboxSettingsProvider.current.settings.collectAsState()
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    // All menu logging goes through this one lambda into the installedToolsPopup counter.
    val logMenuAction: (FusEnums.UIAction, FusEnums.UISelectedItem?) -> Unit = remember {
        { uiAction: FusEnums.UIAction, uiItem: FusEnums.UISelectedItem? ->
            logInstalledToolsPopup(statisticsManager, uiAction, uiItem)
        }
    }

    // Opening logs OPEN and closing logs CLOSE, both with no selected item.
    val logMenuToggle = remember {
        { open : Boolean -> logMenuExpanded(logMenuAction, open) }
    }
    // Each item click logs ACTION together with the item it selected.
    val logMenuItemClick = remember {
        { uiItem: FusEnums.UISelectedItem -> logMenuItemSelected(logMenuAction, uiItem) }
    }

    val settings = settingsDelegate.value
    // When this is true, update labels append the build. For version 1.2 and a build whose text is
    // 123.4, the label reads 1.2 (123.4).
    val versionWithBuild = settings.advanced.showInstalledBuild

    // The list is rebuilt on every composition; the order of the add calls is the order of the
    // menu.
    val menuItems = mutableListOf<MenuItem>()
    // Setup-wizard item, logged under the CONFIGURE_RESHARPER selection value as it stands.
    if (toolState.hasSetupWizard) {
        menuItems.add(
            MenuItem(
                text = i18n.tr("Setup wizard…"), onClick = remember(toolsListViewModel, toolState) {
                    {
                        logMenuItemClick(FusEnums.UISelectedItem.CONFIGURE_RESHARPER)
                        toolsListViewModel.launchSetupWizard(toolState.channelId, toolState.toolId)
                    }
                }, testTag = "InstalledToolMenu.SetupWizard"
            )
        )
    }
    val remDevId = LocalRemoteEnvironmentId.current
    // Offered only when the local copy is missing; it installs the counterpart on the tool's
    // channel.
    if (toolState.description.localCounterpartStatus.isMissing) {
        menuItems.add(
            MenuItem(
                text = i18n.tr("Download locally"), onClick = remember(toolsListViewModel, toolState) {
                    {
                        logMenuItemClick(FusEnums.UISelectedItem.DOWNLOAD_LOCAL)
                        toolsListViewModel.installLocalCounterpart(toolState.channelId)
                    }
                }, testTag = "InstalledToolMenu.DownloadLocally"
            )
        )
    }
    // Always listed, but disabled unless the tool is installed and has settings. A click logs to
    // both the popup counter and the toolSettings counter.
    menuItems.add(
        MenuItem(
            text = i18n.tr("Settings"),
            enabled = toolState.isInstalled && toolState.settingsAvailable,
            onClick = remember(statisticsManager, navigator, remDevId, toolState) {
                {
                    logMenuItemClick(FusEnums.UISelectedItem.SETTINGS)
                    statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings, logSettingsOpen)
                    navigator.navigate(
                        Screen.InstalledToolMeta(
                            devEnvironmentId = remDevId, data = InstalledToolData(
                                channelId = toolState.channelId,
                                toolId = toolState.toolId,
                                buildNumber = toolState.build,
                                toolVersion = toolState.version,
                                toolName = toolState.name
                            )
                        )
                    )
                }
            },
            testTag = "InstalledToolMenu.Settings"
        )
    )

    // Shown only when the tool has what's-new content; onWhatsNewClick does the logging and
    // navigation.
    if (toolState.hasWhatsNew) {
        menuItems.add(
            MenuItem(
                text = i18n.tr("What's new"), onClick = remember(statisticsManager, toolState, navigator, remDevId) {
                    {
                        onWhatsNewClick(logMenuItemClick, statisticsManager, navigator, toolState, remDevId)
                    }
                }, testTag = "InstalledToolMenu.WhatsNew"
            )
        )
    }

    // Always listed, and disabled when no other versions are available.
    menuItems.add(
        MenuItem(
            text = i18n.tr("Other versions"),
            enabled = toolState.otherVersionsAreAvailable,
            onClick = remember(navigator, remDevId, toolState) {
                {
                    logMenuItemClick(FusEnums.UISelectedItem.OTHER_VERSIONS)
                    navigator.navigate(Screen.NewToolVersions(remDevId, toolState.toolId, toolState.name))
                }
            },
            testTag = "InstalledToolMenu.OtherVersions"
        )
    )

    // Added only for runnable tools with no child tools that offer a menu run mode. For example,
    // RunAsAdministrator adds a Run as administrator item that calls onLaunchRequest with
    // RunAsAdministrator and null.
    val menuRunAsMode = toolState.runAsModes.fromMenu
    if (toolState.childTools.isEmpty() && menuRunAsMode != null && toolState.canRun) {
        val runAsData = when (menuRunAsMode) {
            RunAsMode.RunAsUser -> Triple(
                i18n.tr("Run as current user"),
                FusEnums.UISelectedItem.RUN_AS_USER,
                "InstalledToolMenu.RunAsCurrentUser"
            )

            RunAsMode.RunAsAdministrator -> Triple(
                i18n.tr("Run as administrator"),
                FusEnums.UISelectedItem.RUN_AS_ADMIN,
                "InstalledToolMenu.RunAsAdministrator"
            )
        }
        menuItems.add(
            MenuItem(runAsData.first, onClick = remember(runAsData.second, menuRunAsMode, onLaunchRequest) {
                {
                    logMenuItemClick(runAsData.second)
                    onLaunchRequest(menuRunAsMode, null)
                }
            }, testTag = runAsData.third)
        )
    }
    // The label follows the current split-mode flag. When it is false, the item reads Run in Split
    // mode and passes true; when it is true, it reads Run in Regular mode and passes false.
    toolState.runInSplitMode?.let { alternativeLaunchModePressed ->
        if (toolState.canRun) {
            val runInSplitModeData = if (!alternativeLaunchModePressed) {
                Triple(
                    "Run in Split mode",
                    FusEnums.UISelectedItem.RUN_IN_SPLIT_MODE,
                    "InstalledToolMenu.RunInSplitMode"
                )
            } else {
                Triple(
                    "Run in Regular mode", FusEnums.UISelectedItem.RUN_IN_REGULAR_MODE,
                    "InstalledToolMenu.RunInRegularMode"
                )
            }
            menuItems.add(
                MenuItem(runInSplitModeData.first, onClick = remember(runInSplitModeData.second, alternativeLaunchModePressed, onLaunchRequest) {
                    {
                        logMenuItemClick(runInSplitModeData.second)
                        onLaunchRequest(null, !alternativeLaunchModePressed)
                    }
                }, testTag = runInSplitModeData.third)
            )
        }
    }

    // Always enabled. Unlike the other items, it logs no menu selection.
    val showLogs = MenuItem(
        text = i18n.tr("Show log files"),
        enabled = true,
        unsafe = false,
        onClick = remember(toolsListViewModel, toolState) {
            {
                toolsListViewModel.showLogs(toolState.channelId)
            }
        },
        testTag = "InstalledToolMenu.ShowLogFiles"
    )
    menuItems.add(showLogs)

    // Items shown after a separator at the end of the menu
    val underSeparator = mutableListOf<MenuItem>()
    // Present only when InstalledTool supplied a quit action, which happens only while the tool is
    // running.
    if (quitAction != null) {
        underSeparator.add(
            MenuItem(
                text = i18n.tr("Quit"), onClick = remember(quitAction) {
                    {
                        logMenuItemClick(FusEnums.UISelectedItem.SHUTDOWN)
                        quitAction()
                    }
                }, testTag = "InstalledToolMenu.Shutdown"
            )
        )
    }
    // Logs the same SHUTDOWN selection as Quit and is marked unsafe.
    if (forceQuitAction != null) {
        underSeparator.add(
            MenuItem(
                text = i18n.tr("Force Quit"), onClick = remember(forceQuitAction) {
                    {
                        logMenuItemClick(FusEnums.UISelectedItem.SHUTDOWN)
                        forceQuitAction()
                    }
                }, unsafe = true, testTag = "InstalledToolMenu.Shutdown"
            )
        )
    }
    // An available update adds two items, Update and Skip, each labelled with the same version
    // text.
    toolState.updateItem?.let { item ->
        val toolVersion = getToolVersion(item, versionWithBuild)
        underSeparator.add(
            MenuItem(
                text = i18n.tr("Update to {{version}}", "version" to toolVersion),
                enabled = toolState.canBeUpdated,
                accessibleContent = i18n.tr(
                    "Update to {{version}}",
                    "version" to toolVersion.accessibleVersion(),
                ),
                onClick = remember(toolsListViewModel, toolState) {
                    {
                        logMenuItemClick(FusEnums.UISelectedItem.UPDATE)
                        toolsListViewModel.updateApplication(toolState.channelId)
                    }
                },
                testTag = "InstalledToolMenu.Update",
            )
        )
        underSeparator.add(
            MenuItem(
                text = i18n.tr("Skip {{version}}", "version" to toolVersion),
                enabled = toolState.canUpdateBeSkipped,
                accessibleContent = i18n.tr(
                    "Skip {{version}}",
                    "version" to toolVersion.accessibleVersion(),
                ),
                onClick = remember(toolsListViewModel, toolState) {
                    {
                        logMenuItemClick(FusEnums.UISelectedItem.SKIP_UPDATE)
                        // Reads the update item from the captured tool state when clicked and
                        // skips that build on the channel. If either value is null, nothing
                        // happens.
                        toolState.updateItem?.let { updateItem ->
                            updateItem.distributionId?.let {
                                toolsListViewModel.skipUpdate(toolState.channelId, it.buildNumber)
                            }
                        }
                    }
                },
                testTag = "InstalledToolMenu.SkipUpdate",
            )
        )
    }
    // Downgrade uses the same canBeUpdated flag as Update to decide whether it is enabled.
    toolState.downgradeItem?.let { item ->
        val toolVersion = getToolVersion(item, versionWithBuild)
        underSeparator.add(
            MenuItem(
                text = i18n.tr("Downgrade to {{version}}", "version" to toolVersion),
                enabled = toolState.canBeUpdated,
                accessibleContent = i18n.tr(
                    "Downgrade to {{version}}",
                    "version" to toolVersion.accessibleVersion(),
                ),
                onClick = remember(toolsListViewModel, toolState) {
                    {
                        logMenuItemClick(FusEnums.UISelectedItem.DOWNGRADE)
                        toolsListViewModel.downgrade(toolState.channelId)
                    }
                },
                testTag = "InstalledToolMenu.Downgrade",
            )
        )
    }
    // Offers to install a previously skipped version, again enabled by canBeUpdated.
    toolState.skippedUpdateItem?.let { item ->
        val toolVersion = getToolVersion(item, versionWithBuild)
        underSeparator.add(
            MenuItem(
                text = i18n.tr("Install skipped {{version}}", "version" to toolVersion),
                enabled = toolState.canBeUpdated,
                accessibleContent = i18n.tr(
                    "Install skipped {{version}}",
                    "version" to toolVersion.accessibleVersion(),
                ),
                onClick = remember(toolsListViewModel, toolState) {
                    {
                        logMenuItemClick(FusEnums.UISelectedItem.INSTALL_SKIPPED)
                        toolsListViewModel.updateToSkipped(toolState.channelId)
                    }
                },
                testTag = "InstalledToolMenu.InstallSkipped",
            )
        )
    }
    // Comes from the internal settings section; when it is set, the menu offers the welcome screen
    // for this channel.
    val developerToolsEnabled = settingsDelegate.value.`internal`.welcome
    if (developerToolsEnabled) {
        underSeparator.add(
            MenuItem(
                "Welcome screen",
                accessibleContent = "Welcome screen",
                onClick = remember(navigator, toolState) {
                    {
                        navigator.navigate(Screen.Welcome(channelId = toolState.channelId))
                    }
                },
                testTag = "InstalledToolMenu.WelcomeScreen",
            )
        )
    }
    // Uninstall is listed when allowed, but enabled only while the tool is idle. It sends the
    // channel id and tool name to the caller.
    if (toolState.isUninstallationAllowed) {
        underSeparator.add(
            MenuItem(
                text = i18n.tr("Uninstall…"),
                enabled = toolState.isIdle,
                unsafe = true,
                accessibleContent = i18n.tr("Uninstall…"),
                onClick = remember(onUninstallRequest, toolState) {
                    {
                        logMenuItemClick(FusEnums.UISelectedItem.UNINSTALL)
                        onUninstallRequest(NewToolUninstallInfo(toolState.channelId, toolState.name))
                    }
                },
                testTag = "InstalledToolMenu.Uninstall",
            )
        )
    }
    // This item goes into menuItems, not underSeparator. Because the separator group is appended
    // afterwards, it appears above the separator, right after Show log files.
    val allowUnmanagedIdeInstallation = enterpriseToolboxSettingsDelegate.value?.allowUnmanagedIdeInstallation
    if (allowUnmanagedIdeInstallation?.value == true) {
        menuItems.add(
            MenuItem(
                text = i18n.tr("Install an unmanaged instance"),
                enabled = true,
                onClick = remember(onInstallUnmanagedRequest, toolState) {
                    {
                        logMenuItemClick(FusEnums.UISelectedItem.INSTALL_AN_UNMANAGED_INSTANCE)
                        onInstallUnmanagedRequest(
                            NewToolInstallUnmanagedInfo(
                                toolState.toolId,
                                toolState.name,
                                toolState.version,
                                toolState.build
                            )
                        )
                    }
                },
                testTag = "InstalledToolMenu.InstallAnUnmanagedInstance"
            )
        )
    }

    // The separator is added only when something follows it, so the menu never ends with a bare
    // separator.
    if (underSeparator.isNotEmpty()) {
        menuItems.add(MenuSeparator())
        menuItems.addAll(underSeparator)
    }

    // Open and close are logged through logMenuToggle. contextExpandedState lets the row's
    // right-click open this same menu.
    ItemMenu(
        tooltip = i18n.tr("Tool actions"),
        items = menuItems,
        modifier = Modifier.testTag("installedToolMenu"),
        onOpen = remember { { logMenuToggle(true) } },
        onClose = remember { { logMenuToggle(false) } },
        contextExpandedState = contextExpandedState,
        anchorContent = { tooltip ->
            MoreIcon(tooltip, i18n.tr("{{toolName}} menu", "toolName" to toolState.name))
        },
    )
}


// Draws an installed tool's notice as a tooltipped icon and message row,
// tinted by the notice level.
@Composable
private fun ToolNotice(notice: InstalledToolViewState.Notice) {
    // Both whens list the two notice levels, so every notice gets an icon and a tint.
    val icon = when (notice.level) {
        InstalledToolViewState.Notice.Level.Warning -> GenericImageKeys.warning
        InstalledToolViewState.Notice.Level.Error -> GenericImageKeys.error
    }
    val tintColor = when (notice.level) {
        InstalledToolViewState.Notice.Level.Warning -> CrystalPalette.Statuses.yellow.current
        InstalledToolViewState.Notice.Level.Error -> CrystalPalette.Statuses.red.current
    }
    // The tooltip wraps the whole icon-and-message row.
    TooltipArea(notice.tooltip) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            // The icon is top-aligned, so it stays on the first line when the message wraps.
            Icon(icon, size = 1.75.unit, tint = tintColor)

            Spacer(Modifier.width(0.5.unit))

            SecondaryText(notice.message)
        }
    }
}


// This file holds part of the tool helpers: the enterprise configuration dialog,
// tool version text, default animation and PyCharm renaming checks.

@Composable
private fun EnterpriseConfigurationInProgressDialog(
  visible: Boolean,
  onCloseRequest: (EventGenerator) -> Unit,
  onOpenRequest: (EventGenerator) -> Unit
) {
  // Nothing is composed while the dialog is hidden, so the account flows are collected only while
  // it is shown.
  if (visible) {
    val i18n = LocalI18n.current
    val uriHandler = LocalUriHandler.current
    val accountManager = LocalAccountManager.current
    val activeJbaAccount by accountManager.jba.activeAccount.collectAsState()
    val activeEnterpriseAccount by accountManager.enterprise.activeAccount.collectAsState()
    // Internal users may open the tool before configuration completes
    val showOpenToolAnyway = activeJbaAccount?.isInternal() == true || activeEnterpriseAccount?.isInternal() == true
    // OK forwards to onCloseRequest. The open-anyway button appears only for internal accounts.
    // The dismiss action is wired to onOpenRequest, which in InstalledTool hides the dialog and
    // calls the click handler with true as its last argument.
    Dialog(
      primaryButton = i18n.tr("OK"),
      onPrimaryAction = { onCloseRequest(it) },
      dismissButton = if (showOpenToolAnyway) i18n.tr("Open tool anyway") else null,
      onDismissAction = { onOpenRequest(it) }
    ) {
      Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        // The [url]…|…[/url] markup is parsed by TaggedText, with the report-issue address filled
        // into the placeholder.
        val descriptionText = i18n.tr(
          "The tool is being configured according to the corporate policies. Wait until it completes before opening the tool.\n\nIf the process is taking longer than expected, consider [url]{{issueTrackerUrl}}|filing an issue[/url]",
          "issueTrackerUrl" to REPORT_ISSUE_URL
        )
        // Clicked links open through the platform URI handler.
        TaggedText(descriptionText, onLinkClick = uriHandler::openUri)
      }
    }
  }
}

/**
 * A null build gives the bare version, so 1.2 stays 1.2. Otherwise the build's string form goes in
 * parentheses after it.
 */
private fun getToolVersion(version: String, buildNumber: BuildNumber?): String = if (buildNumber == null) {
  version
} else {
  "$version (${buildNumber})"
}

/**
 * withBuild comes from the showInstalledBuild setting; when it is false, the build number is
 * dropped before formatting.
 */
private fun getToolVersion(tool: InstalledToolViewState.UpdateItem, withBuild: Boolean): String = getToolVersion(
  version = tool.distributionId.versionName,
  buildNumber = if (withBuild) tool.distributionId.buildNumber else null
)

/**
 * Chooses the opening form of the version text while the tool is opening, and the default form
 * otherwise.
 */
@Composable
internal fun ToolVersion(toolDescription: InstalledToolViewState.ToolDescriptionViewState, opening: Boolean) {
  if (opening) {
    ToolVersion.Opening(toolDescription)
  } else {
    ToolVersion.Default(toolDescription)
  }
}

/**
 * Generic in T, so one spec serves both the Float alpha and the Color animations. Defaults: 1200
 * ms, EaseInOut, 100 ms delay.
 */
fun <T> subscriptionAnimation(
  durationMillis: Int = 1200,
  easing: Easing = EaseInOut,
  delayMillis: Int = 100,
): TweenSpec<T> =
  defaultTween(
    durationMillis = durationMillis,
    easing = easing,
    delayMillis = delayMillis
  )

/**
 * These extension pairs forward to the renaming helper object, so installed and available view
 * states answer the same questions.
 */
internal fun AvailableToolViewState.isRenamed(): Boolean {
  return PyCharmRenaming.isRenamed(this)
}

internal fun InstalledToolViewState.isRenamed(): Boolean {
  return PyCharmRenaming.isRenamed(this)
}

internal fun InstalledToolViewState.isToolTitleIconVisible(): Boolean {
  return PyCharmRenaming.isToolTitleIconVisible(this)
}

internal fun AvailableToolViewState.isToolTitleIconVisible(): Boolean {
  return PyCharmRenaming.isToolTitleIconVisible(this)
}

internal fun InstalledToolViewState.toolTitleIconTooltipText(i18n: I18n): String {
  return PyCharmRenaming.getInstalledToolTitleIconTooltipText(this, i18n)
}

/**
 * Unlike the installed variant, this one ignores its receiver and passes only i18n.
 */
internal fun AvailableToolViewState.toolTitleIconTooltipText(i18n: I18n): String {
  return PyCharmRenaming.getAvailableToolTitleIconTooltipText(i18n)
}


// Small tool UI helpers: lambdas that log usage statistics, read and write
// remembered state, and set semantics.

private fun FusFieldDescriptions.UIToolAction.logAvailableToolOpen(availableTool: AvailableToolViewState) {
  // Fills the open-event fields. Unlike the inline logging in AvailableTool, it sets no source or
  // build.
  action = FusEnums.UIAction.OPEN
  generator = FusEnums.UIGenerator.MOUSE
  tool = availableTool.toolId
}

// Logs the click on an available tool and opens its screen.
private fun openAvailableToolTelemetry(
  statistics: StatisticsManager,
  navigator: Navigator,
  remDevId: DevEnvironmentId,
  availableTool: AvailableToolViewState
) {
  // Logs before navigating, the reverse of the order in AvailableTool's click handler.
  statistics.logger.logVararg(Fus.Counters.UI.availableTools) {
    logAvailableToolOpen(availableTool)
  }
  navigator.navigate(Screen.NewAvailableTool(remDevId, availableTool.toolId, availableTool.name))
}

/**
 * Reading value during composition subscribes the calling scope, just as a direct read of the
 * State would.
 */
private fun currentEnterpriseSettings(settings: State<EnterpriseToolboxSettings>): EnterpriseToolboxSettings {
  return settings.value
}

// Exposes the tool row as a button with its accessible text.
private fun SemanticsPropertyReceiver.toolSemantics(accessibleContent: String) {
  // Sets the button role and the text property, not contentDescription as Tool does.
  role = Role.Button
  text = AnnotatedString(accessibleContent)
}

private fun badgesEnterpriseSettings(settings: State<EnterpriseToolboxSettings>): EnterpriseToolboxSettings {
  return settings.value
}

/**
 * Reads the holder directly; the value is not cached between reads.
 */
private fun displayDelayedProgress(displayDelayedProgressHolder: MutableState<Boolean>): Boolean {
  return displayDelayedProgressHolder.value
}

/**
 * Writes through the holder, so any composable reading it recomposes.
 */
private fun setDisplayDelayedProgress(displayDelayedProgressHolder: MutableState<Boolean>, newValue: Boolean) {
  displayDelayedProgressHolder.value = newValue
}

/**
 * Returns the current self settings held by the State.
 */
private fun installedSelfSettings(settings: State<SelfSettings>): SelfSettings {
  return settings.value
}

private fun installedEnterpriseSettings(
  enterpriseToolboxSettings: State<EnterpriseToolboxSettings>
): EnterpriseToolboxSettings {
  return enterpriseToolboxSettings.value
}

/**
 * Fills a popup event. The generator is always mouse and manuallyInstalled is always false. The
 * selected item is null for open and close events.
 */
private fun FusFieldDescriptions.UIPopupEvent.uiInstalledToolsPopup(
  popupAction: FusEnums.UIAction,
  uiSelectedItem: FusEnums.UISelectedItem?
) {
  generator = FusEnums.UIGenerator.MOUSE
  manuallyInstalled = false
  action = popupAction
  selectedItem = uiSelectedItem
}

/**
 * Sends one installedToolsPopup event built by the extension above.
 */
private fun logInstalledToolsPopup(
  statisticsManager: StatisticsManager,
  action: FusEnums.UIAction,
  uiSelectedItem: FusEnums.UISelectedItem?
) {
  statisticsManager.logger.logVararg(Fus.Counters.UI.installedToolsPopup) {
    uiInstalledToolsPopup(action, uiSelectedItem)
  }
}

private fun logMenuExpanded(
  logMenuAction: (FusEnums.UIAction, FusEnums.UISelectedItem?) -> Unit,
  open: Boolean
) {
  // Maps true to OPEN and false to CLOSE, with no item.
  logMenuAction(if (open) FusEnums.UIAction.OPEN else FusEnums.UIAction.CLOSE, null)
}

private fun logMenuItemSelected(
  logMenuAction: (FusEnums.UIAction, FusEnums.UISelectedItem?) -> Unit,
  item: FusEnums.UISelectedItem
) {
  // Every item click is recorded as ACTION with the selected item.
  logMenuAction(FusEnums.UIAction.ACTION, item)
}

/**
 * Kept as a val so the same payload lambda is reused for each settings-open log.
 */
private val logSettingsOpen: FusFieldDescriptions.UISettings.() -> Unit = {
  action = FusEnums.UIAction.OPEN
  generator = FusEnums.UIGenerator.MOUSE
}

/**
 * Records an open of what's-new from the tools tab, with the tool's id and build attached.
 */
private fun FusFieldDescriptions.UIToolAction.uiWhatsNewTool(toolState: InstalledToolViewState) {
  action = FusEnums.UIAction.OPEN
  generator = FusEnums.UIGenerator.MOUSE
  source = FusEnums.UISource.TOOL_TAB
  // withTool receives both the tool id and its build.
  withTool(toolState.toolId, toolState.build)
}

/**
 * Logs the menu selection and then the whatsNew counter, and finally navigates to the what's-new
 * screen for this tool's name, version, build and channel.
 */
private fun onWhatsNewClick(
  logMenuItemClick: (FusEnums.UISelectedItem) -> Unit,
  statisticsManager: StatisticsManager,
  navigator: Navigator,
  toolState: InstalledToolViewState,
  remDevId: DevEnvironmentId?
) {
  logMenuItemClick(FusEnums.UISelectedItem.WHATS_NEW)
  statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
    uiWhatsNewTool(toolState)
  }

  navigator.navigate(
    Screen.WhatsNewInInstalledTool(
      toolState.name,
      toolState.version,
      toolState.build,
      toolState.channelId,
      false,
      remDevId,
    )
  )
}

/**
 * Returns the current JBA account, which is null when none is active.
 */
private fun activeAccountValue(activeAccount: State<JetBrainsAccount?>): JetBrainsAccount? {
  return activeAccount.value
}

/**
 * Returns the current enterprise account, which is null when none is active.
 */
private fun activeEnterpriseAccountValue(
  activeEnterpriseAccount: State<ToolboxEnterpriseAccount?>
): ToolboxEnterpriseAccount? {
  return activeEnterpriseAccount.value
}

/**
 * Passes the event generator on unchanged.
 */
private fun forwardCloseRequest(onCloseRequest: (EventGenerator) -> Unit, generator: EventGenerator) {
  onCloseRequest(generator)
}

/**
 * Passes the event generator on unchanged.
 */
private fun forwardOpenRequest(onOpenRequest: (EventGenerator) -> Unit, generator: EventGenerator) {
  onOpenRequest(generator)
}
