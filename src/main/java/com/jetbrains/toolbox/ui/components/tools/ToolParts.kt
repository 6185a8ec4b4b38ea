/*
 * Renders and wires up rows of the tools list: subscription entries, the active-status row of an
 * installed tool, and the click, focus and visibility handling behind them. Subscription rows are
 * laid out by a subcompose measure pass that measures the content first and then sizes the
 * animated background to it. Installed-tool clicks go through one handler that either launches the
 * tool or raises two shared boolean states that drive the enterprise configuration status and its
 * dialog. Small property wrappers over Compose State and MutableState name each value these
 * functions read or write.
 */
package com.jetbrains.toolbox.ui.components.tools

import com.jetbrains.toolbox.i18n.localize
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.center
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.ui.images.Image
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItemAnimation
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItemBackground
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.TRAY_WIDGET_HEIGHT
import com.jetbrains.toolbox.ui.components.RenderProgress
import com.jetbrains.toolbox.ui.components.ToolIcon
import com.jetbrains.toolbox.ui.components.layout.AvailableToolItemPadding
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Hover state is collected from the caller's interaction source, so the same source must also be
 * passed to Tool for hovering to reach ToolAction.
 */
@Composable
internal fun SubscriptionContent(
  subscription: SubscriptionViewState,
  interactionSource: MutableInteractionSource,
  modifier: Modifier = Modifier,
  descriptionColor: Color = CrystalPalette.General.secondaryText.current
) {
  val i18n = LocalI18n.current
  val navigator = LocalNavigator.current
  val statisticsManager = LocalStatisticsManager.current
  val isHovered = interactionSource.collectIsHoveredAsState()

  // The localized sentence is used only as the accessible description; the visible title is the
  // name and description in the zebra column.
  val title = i18n.tr("{{subscriptionName}} subscription. Click to learn more.", "subscriptionName" to subscription.name)

  return Tool(
    modifier = modifier,
    title = {
      VerticalZebra(
        modifier = Modifier.width(286.dp),
        spacing = 1.unit,
      ) {
        Text(subscription.name)
        Text(subscription.description.localize(i18n), color = descriptionColor)
      }

    },
    contentPadding = AvailableToolItemPadding,
    icon = { iconSize ->
      ToolIcon(icon = subscription.icon, size = iconSize)
    },
    accessibleContent = title,
    action = { ToolAction(isHovered = isHovered.value) },
    onClick = remember(statisticsManager, subscription, navigator) {
      { openAvailableSubscription(statisticsManager, navigator, subscription) }
    },
    interactionSource = interactionSource,
  )
}

/**
 * Draws the image cropped to fill the box and anchored to the top-left corner, so any overflow is
 * cut from the right and bottom.
 */
@Composable
internal fun SubscriptionBackground(
  image: Image,
  modifier: Modifier = Modifier,
  imageModifier: Modifier = Modifier
) {
  Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
    Image(image = image, modifier = imageModifier, contentScale = ContentScale.Crop)
  }
}


// Status row of an installed tool: its title,
// an optional cancel link and a progress bar.

@Composable
internal fun ToolActiveStatusRow(state: InstalledToolViewState.ToolActiveStatusRowViewState, onCancel: (() -> Unit)?) {
    val i18n = LocalI18n.current
    Column {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            Text(
                state.title.collectAsState().value, Modifier.weight(1f),
                style = MaterialTheme.typography.body2,
            )
            // The cancel link appears only when the state allows cancelling and a callback was
            // supplied; otherwise the row shows just the title.
            if (state.isCancellable) {
                if (onCancel != null) {
                    Link(
                        i18n.tr("Cancel"),
                        Modifier.testTag("cancelProcessButton"), onClick = onCancel
                    )
                }
            }

        }
        // Clipping with a radius of half the stroke width rounds the bar's ends.
        RenderProgress(
            state.progress, Modifier
                .padding(top = 0.5.unit, bottom = 0.25.unit)
                .fillMaxWidth()
                .clip(RoundedCornerShape(ProgressIndicatorDefaults.StrokeWidth / 2))
        )
    }
}


/**
 * Returns the same fixed string for every tool, whatever the receiver's state.
 */
internal fun InstalledToolViewState.helpUrl(): String =
    "https://help.example/single-product"

internal fun AvailableToolViewState.helpUrl(): String =
    "https://help.example/single-product"

/**
 * These wrappers only read or write value; a write makes every composable that reads the state
 * recompose.
 */
private var MutableState<Boolean>.installedToolIsFocused: Boolean
    get() = this.value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.installedToolDisplayConfigurationByEnterpriseStatus: Boolean
    get() = this.value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.installedToolShowEnterpriseConfigurationInProgressDialog: Boolean
    get() = this.value
    set(value) {
        this.value = value
    }

private val State<Boolean>.installedToolLicenseUIEnabled: Boolean
    get() = this.value

private val State<EnterpriseToolboxSettings>.installedToolSettings: EnterpriseToolboxSettings
    get() = this.value

/**
 * Only the tool's channel id is forwarded, so the update targets that channel.
 */
private fun ToolsListViewModel.installedToolUpdateApplication(toolState: InstalledToolViewState) {
    updateApplication(toolState.channelId)
}

// Launches the tool unless it still waits for (or is in) enterprise configuration;
// in that case the configuration status and the in-progress dialog are shown instead.
internal fun installedToolHandleClick(
    toolState: InstalledToolViewState,
    isUnmanaged: Boolean,
    toolsListViewModel: ToolsListViewModel,
    onLaunchRequest: (RunAsMode?, Boolean?) -> Unit,
    displayConfigurationByEnterpriseStatus: MutableState<Boolean>,
    showEnterpriseConfigurationInProgressDialog: MutableState<Boolean>,
    forceLaunch: Boolean = false
) {
    // Launch wins if forced, if the tool is running, if no enterprise configuration is pending or
    // active, or if the tool is unmanaged. Example: status not RUNNING,
    // needsEnterpriseConfiguration true, not yet being configured, managed and not forced falls to
    // the else branch.
    if (forceLaunch || toolState.toolStatus == ToolStatus.RUNNING || !(toolState.isBeingConfiguredByEnterprise || toolState.needsEnterpriseConfiguration) || isUnmanaged) {
        // Uses the tool's default run mode; the second argument is always null here.
        onLaunchRequest(toolState.runAsModes.default, null)
    } else {
        // A refresh is scheduled only while configuration is still awaited, so a tool already
        // being configured does not trigger one.
        if (!toolState.isBeingConfiguredByEnterprise) {
            toolsListViewModel.scheduleApplicationsListRefresh()
        }
        // Both flags are raised together: the status display and the in-progress dialog.
        displayConfigurationByEnterpriseStatus.installedToolDisplayConfigurationByEnterpriseStatus = true
        showEnterpriseConfigurationInProgressDialog.installedToolShowEnterpriseConfigurationInProgressDialog =
            true
    }
}

/**
 * Only hides the dialog; the configuration status flag stays set.
 */
private fun dismissInstalledToolConfigurationDialog(
    showEnterpriseConfigurationInProgressDialog: MutableState<Boolean>,
    eventGenerator: EventGenerator
) {
    showEnterpriseConfigurationInProgressDialog.installedToolShowEnterpriseConfigurationInProgressDialog = false
}

private fun retryInstalledToolLaunch(
    showEnterpriseConfigurationInProgressDialog: MutableState<Boolean>,
    toolState: InstalledToolViewState,
    isUnmanaged: Boolean,
    toolsListViewModel: ToolsListViewModel,
    onLaunchRequest: (RunAsMode?, Boolean?) -> Unit,
    displayConfigurationByEnterpriseStatus: MutableState<Boolean>,
    eventGenerator: EventGenerator
) {
    // The dialog is hidden first; the click is then replayed with forceLaunch true, which always
    // takes the launch branch, so the retry never reopens the dialog.
    showEnterpriseConfigurationInProgressDialog.installedToolShowEnterpriseConfigurationInProgressDialog = false
    installedToolHandleClick(
        toolState,
        isUnmanaged,
        toolsListViewModel,
        onLaunchRequest,
        displayConfigurationByEnterpriseStatus,
        showEnterpriseConfigurationInProgressDialog,
        true
    )
}

private fun onInstalledToolFocusChanged(isFocused: MutableState<Boolean>, focusState: FocusState) {
    isFocused.installedToolIsFocused = focusState.isFocused
}

internal val State<Boolean>.availableSubscriptionIsHovered: Boolean
    get() = this.value

internal val State<Float>.availableSubscriptionAlpha: Float
    get() = this.value

internal val State<Color>.availableSubscriptionDescriptionColor: Color
    get() = this.value

// Measures the content first; the background is then measured to the content's size
// and both are placed on top of each other.
private fun availableSubscriptionMeasure(
    subscription: SubscriptionViewState,
    interactionSource: MutableInteractionSource,
    modifier: Modifier,
    background: SubscriptionItemBackground,
    animation: SubscriptionItemAnimation,
    isHovered: State<Boolean>,
    animationProgress: State<Float>,
    descriptionColor: State<Color>,
    measureScope: SubcomposeMeasureScope,
    constraints: Constraints
): MeasureResult {
    // Content is subcomposed and measured before the background, because the background's size
    // depends on it.
    val placeables: List<Placeable> = measureScope.subcompose("CONTENT") {
        SubscriptionContent(
            subscription,
            interactionSource,
            modifier,
            descriptionColor.availableSubscriptionDescriptionColor
        )
    }.map { it.measure(constraints) }

    // Width is the largest measured width, found by a linear scan; first() requires at least one
    // placeable, or it throws. Example: widths 300 and 280 give 300.
    var maxWidth = placeables.first().width
    for (i in 1 until placeables.size) {
        val candidateWidth = placeables[i].width
        if (maxWidth < candidateWidth)
            maxWidth = candidateWidth
    }
    val width = maxWidth
    var maxHeight = placeables.first().height
    for (j in 1 until placeables.size) {
        val candidateHeight = placeables[j].height
        if (maxHeight < candidateHeight)
            maxHeight = candidateHeight
    }
    val height = maxHeight
    // Fractional heights are truncated. Example: height 120 with heightRatio 0.5 gives 60.
    val backgroundHeight = (height * background.heightRatio).toInt()
    // Background placeables are measured with fixed constraints equal to the full content size.
    val backgroundConstraints = Constraints.fixed(width, height)

    val backgroundsPlaceables = measureScope.subcompose("BACKGROUND") {
        AvailableSubscriptionBackgroundPlaceables(
            animation,
            background,
            measureScope,
            width,
            backgroundHeight,
            isHovered,
            animationProgress
        )()
    }.map { it.measure(backgroundConstraints) }

    // Backgrounds are placed before the content at the same origin, so the content is drawn above
    // them.
    return measureScope.layout(width, height) {
        backgroundsPlaceables.forEach {
            it.place(0, 0)
        }
        placeables.forEach {
            it.place(0, 0)
        }
    }
}

private val State<Boolean>.subscriptionContentIsHovered: Boolean
    get() = this.value

/**
 * The event is logged before navigating, with the action fixed to OPEN and the generator fixed to
 * MOUSE.
 */
private fun openAvailableSubscription(
    statisticsManager: StatisticsManager,
    navigator: Navigator,
    subscription: SubscriptionViewState
) {
    statisticsManager.logger.logVararg(Fus.Counters.UI.availableSubscriptions) {
        this.action = FusEnums.UIAction.OPEN
        this.generator = FusEnums.UIGenerator.MOUSE
        this.subscription = subscription.id
    }

    // The destination screen is keyed by the subscription id.
    navigator.navigate(Screen.Subscription(subscription.id))
}

private val State<Boolean>.availableToolIsHovered: Boolean
    get() = this.value

// Invokes the callback when the item's window position lies within the visible band of the tray widget.
private fun (() -> Unit).checkToolRevealed(
    windowHeight: Int,
    coordinates: LayoutCoordinates,
    screenPixelDensity: Float
) {
    // Converts the item's half height from pixels to dp and truncates it. Example: an 80 px item
    // at density 2 gives 20.
    val itemCenter = (coordinates.size.center.y / screenPixelDensity).toInt()
    val topVisibilityPoint = TRAY_WIDGET_HEIGHT - windowHeight.dp - itemCenter.dp
    val bottomVisibilityPoint = TRAY_WIDGET_HEIGHT - itemCenter.dp
    val positionInWindow = (coordinates.positionInWindow().y / screenPixelDensity).dp
    // The band runs from one dp below the top point (inclusive) to the bottom point (exclusive).
    // Example: itemCenter 20 and a y of 300 px at density 2 (150 dp) fire the callback when
    // TRAY_WIDGET_HEIGHT − windowHeight − 19 ≤ 150 < TRAY_WIDGET_HEIGHT − 20.
    val visibleRange = (topVisibilityPoint + 1.dp)..<bottomVisibilityPoint
    if (visibleRange.contains(positionInWindow))
        this()
}
