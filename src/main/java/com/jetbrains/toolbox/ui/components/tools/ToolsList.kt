/*
 * Renders the tools tab by collecting the view model's installed tools, available subscriptions,
 * available tools and currently-opening flows, along with settings and stored preferences, and
 * then filtering each list by the search text. When nothing matches and no organization wait is
 * pending, it shows either a loading message or an empty message and returns early. Otherwise it
 * hosts the uninstall dialog and a scrollable column, which passes its viewport size and scroll
 * state to ToolsListContent through composition locals. The smaller helpers below supply headers,
 * status messages, a vertical stacking layout, the filter predicates, and the logged launch
 * sequence used by tool rows.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import com.jetbrains.toolbox.valueMatches
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalStorageManager
import com.jetbrains.toolbox.ui.components.NewIndicator
import com.jetbrains.toolbox.ui.components.NewToolUninstallInfo
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.UninstallToolDialog
import com.jetbrains.toolbox.ui.components.layout.DefaultItemContentPadding
import com.jetbrains.toolbox.viewmodel.rankedByMatch
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailable
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailableSubscriptions
import com.jetbrains.toolbox.viewmodel.tools.DisplayedInstalledTools
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay
import com.jetbrains.toolbox.viewmodel.rankedByMatch
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.BuildNumber

import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.defaultTabHeight
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.RESETTABLE_STATE_TIMEOUT
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

/**
 * openTool waits this long between starting a launch and calling afterLaunch.
 */
private val openingStateDuration = RESETTABLE_STATE_TIMEOUT

/**
 * The [LocalViewportSize] provides the size of the scrolling tools list, divided by the screen density.
 */
val LocalViewportSize = compositionLocalOf<IntSize> {
    // Reading this local outside a provider throws; ToolsList provides it around ToolsListContent,
    // so only code composed inside that block may read it.
    error("Missing viewport size")
}


/**
 * Like LocalViewportSize, this throws when no provider is present; ToolsList provides the same
 * ScrollState that drives its ScrollableColumn.
 */
val LocalViewportScrollState = compositionLocalOf<ScrollState> {
    error("Missing viewport scroll state")
}

@Composable
fun ToolsList(
    toolsListViewModel: ToolsListViewModel,
    filter: String = "",
    scrollState: ScrollState = rememberScrollState(),
    onToolLaunching: () -> Unit = {},
    onToolLaunched: () -> Unit = {},
    onToolInstalling: () -> Unit = {},
    allowReordering: Boolean = true
) {
    val statisticsManager = LocalStatisticsManager.current
    val storageManager = LocalStorageManager.current
    // Only the density factor is kept, because the measured pixel size is divided by it before it
    // is published as the viewport size.
    val density = LocalDensity.current.density
    val i18n = LocalI18n.current
    val settingsState = LocalSettingsManager.current.settings.collectAsState()

    //installed tools
    val installedToolsState = toolsListViewModel.installed.collectAsState()

    //available subscription model
    val availableSubscriptionsState = toolsListViewModel.availableSubscriptions.collectAsState()

    //actual available tools
    val availableToolsState = toolsListViewModel.available.collectAsState()


    val currentlyOpeningState = toolsListViewModel.currentlyOpening.collectAsState()

    val installedToolsLoading = installedToolsState.value is DisplayedInstalledTools.StillLoading
    val availableToolsLoading = availableToolsState.value is DisplayedAvailable.StillLoading
    // This stays IntSize.Zero until the column's first onGloballyPositioned callback, so children
    // see a zero viewport on the first composition.
    var size by remember { mutableStateOf(IntSize.Zero) }
    val scope = rememberCoroutineScope()

    val listIsFiltered = filter.isNotEmpty()

    // Rows are filtered on name, version or build, but ToolsListContent also receives the
    // unfiltered installed list.
    val shownInstalledTools = installedToolsState.value.tools.filter { tool ->
        tool.matches(
            filter
        )
    }
    // A Loading state counts as an empty list, so it contributes to noToolsFound just as an empty
    // result would.
    val filteredAvailableSubscriptions = availableSubscriptionsState.value.let { state ->
        when (state) {
            is DisplayedAvailableSubscriptions.Loading -> emptyList()
            is DisplayedAvailableSubscriptions.Subscriptions -> state.subscriptions.filter { it.matches(filter = filter, i18n) }
        }
    }

    // Any state other than Tools, such as loading or waiting for the organization, becomes an
    // empty list before it is ranked against the filter.
    val filteredAvailableTools = ((availableToolsState.value as? DisplayedAvailable.Tools)?.tools ?: emptyList()).rankedByMatch(filter)

    val connectedToTbe = (availableToolsState.value as? DisplayedAvailable.Tools)?.connectedToTbe ?: false
    val tbeWarningVisible = availableToolsState.value is DisplayedAvailable.WaitingForTbe
    // The organization wait is excluded so its warning can still render. For example, if the
    // filter "xyz" matches nothing and nothing is waiting, a loading message appears while either
    // source is still loading and "No tools found" appears afterwards; the early return skips the
    // dialog and the list.
    val noToolsFound = shownInstalledTools.isEmpty() && filteredAvailableSubscriptions.isEmpty() && filteredAvailableTools.isEmpty() && !tbeWarningVisible
    if (noToolsFound) {
        if (installedToolsLoading || availableToolsLoading) LoadingMessage() else NoToolsMessage()
        return
    }

    val storageState = storageManager.storage.collectAsState()

    // A null value means no filter is active, so the stored preference decides visibility. With a
    // filter, the section shows only when it has matches. The state is recreated whenever the
    // filter or the match count changes. For example, "go" with 2 matches gives true, and clearing
    // the filter gives null, which falls back to storage.
    val showAvailableSubscriptionsIndicator = remember(
        filter,
        filteredAvailableSubscriptions.size
    ) {
        mutableStateOf(if (filter.isEmpty()) null else filteredAvailableSubscriptions.isNotEmpty())
    }

    // This resolves the nullable filter decision against the stored flag and refreshes the value
    // on every recomposition, so readers always get the current boolean.
    val showAvailableSubscriptionsIndicatorValue = rememberUpdatedState(showAvailableSubscriptionsIndicator.value
        ?: storageState.value.displayAvailableSubscriptions)

    // This follows the same null-means-stored-preference rule as the subscriptions indicator, but
    // it is applied to the ranked available tools.
    val showAvailableToolsIndicator = remember(filter, filteredAvailableTools.size) {
        mutableStateOf(if (filter.isEmpty()) null else filteredAvailableTools.isNotEmpty())
    }
    val showAvailableToolsIndicatorValue = rememberUpdatedState(showAvailableToolsIndicator.value
        ?: storageState.value.displayAvailableTools)

    // A non-null value means an uninstall is pending for that tool; ToolsListContent receives this
    // state so that rows can set it.
    val newUninstallingToolState = remember { mutableStateOf<NewToolUninstallInfo?>(null) }
    val uninstallingToolInfo = newUninstallingToolState.value

    // The lambda reads the pending tool when it is invoked rather than when it is created; with no
    // pending tool, it reports Success without asking the view model.
    val canUninstall = remember(toolsListViewModel) {
        suspend {
            newUninstallingToolState.value?.let { toolsListViewModel.canUninstall(it.channelId) } ?: UninstallResult.Success
        }
    }
    // This uninstalls the pending channel and then clears the state, which removes the pending
    // info passed to the dialog. It is rebuilt only when the view model instance changes.
    val uninstall = remember(toolsListViewModel) {
        {
            newUninstallingToolState.value?.let { toolsListViewModel.uninstall(it.channelId) }
            newUninstallingToolState.value = null
        }
    }
    val cancel = remember { { newUninstallingToolState.value = null } }
    UninstallToolDialog(toolUninstallInfo = uninstallingToolInfo, canUninstall, uninstall, cancel)

    ScrollableColumn(
        Modifier.fillMaxSize().onGloballyPositioned { layoutCoordinates ->
            size = layoutCoordinates.size / density
        },
        padding = PaddingValues(),
        scrollState = scrollState
    ) {
        val remoteEnvId = LocalRemoteEnvironmentId.current
        CompositionLocalProvider(
            LocalViewportSize provides size,
            LocalViewportScrollState provides scrollState
        ) {
            // Both the raw filter-dependent visibility states and the resolved final values are
            // passed, so the content can tell a filter-driven decision apart from the stored
            // preference.
            ToolsListContent(
                installedTools = installedToolsState.value.tools,
                filteredAvailableSubscriptions = filteredAvailableSubscriptions,
                filteredAvailableTools = filteredAvailableTools,
                filter = filter,
                finalAvailableToolsVisibility = showAvailableToolsIndicatorValue,
                shownInstalledTools = shownInstalledTools,
                filterDependentAvailableToolsVisibility = showAvailableToolsIndicator,
                scope = scope,
                storageManager = storageManager,
                availableTools = availableToolsState,
                i18n = i18n,
                statisticsManager = statisticsManager,
                toolsListViewModel = toolsListViewModel,
                allowReordering = allowReordering,
                listIsFiltered = listIsFiltered,
                onToolLaunching = onToolLaunching,
                onToolLaunched = onToolLaunched,
                remoteEnvironmentId = remoteEnvId,
                onToolInstalling = onToolInstalling,
                currentlyOpening = currentlyOpeningState,
                newUninstallingToolState = newUninstallingToolState,
                filterDependentAvailableSubscriptionsVisibility = showAvailableSubscriptionsIndicator,
                finalAvailableSubscriptionsVisibility = showAvailableSubscriptionsIndicatorValue,
                settings = settingsState,
                tbeWarningVisible = tbeWarningVisible,
                availableToolsLoading = availableToolsLoading,
                connectedToTbe = connectedToTbe
            )
        }
    }
}

@Composable
internal fun TbeWarning() {
    val i18n = LocalI18n.current
    Box(Modifier.padding(DefaultItemContentPadding)) {
        Loader {
            SecondaryText(i18n.tr("Loading tools available for your organization…"))
        }
    }
}

@Composable
internal fun ToolsLoadingMessage() {
    val i18n = LocalI18n.current
    Box(Modifier.padding(DefaultItemContentPadding)) {
        Loader {
            SecondaryText(i18n.tr("Loading available tools…"))
        }
    }
}

/**
 * The wording mentions the organization only when the available-tools state reported a connection.
 */
@Composable
internal fun NoAvailableToolsWarning(connectedToTbe: Boolean) {
    val i18n = LocalI18n.current
    val text = when {
        connectedToTbe -> i18n.tr("No other tools are currently available for your organization")
        else -> i18n.tr("No other tools are currently available")
    }
    Box(
        Modifier.padding(DefaultItemContentPadding)
    ) {
        SecondaryText(
            text = text
        )
    }
}


@Composable
private fun NoToolsMessage() {
    val i18n = LocalI18n.current
    NoContent(
        message = i18n.tr("No tools found")
    )
}

/**
 * The bottom padding of one tab height shifts the centred loader upward.
 */
@Composable
private fun LoadingMessage() {
    val i18n = LocalI18n.current
    Column(
        modifier = Modifier.fillMaxSize().padding(bottom = defaultTabHeight),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Loader {
            SecondaryText(i18n.tr("Loading…"))
        }
    }
}

/**
 * A header row in which the count fades in only with displayIndicators, and the "new" badge with
 * its tooltip fades in only when displayIndicators and new are both true.
 */
@Composable
internal fun ColumnHeader(
    count: Int,
    displayIndicators: Boolean,
    modifier: Modifier = Modifier,
    new: Boolean = false,
    content: @Composable () -> Unit
) {
    val i18n = LocalI18n.current
    Row(
        modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        content()
        FastFadeInOut(displayIndicators) {
            Row {
                Spacer(Modifier.width(0.75.unit))
                Text(count.toString())
            }
        }
        FastFadeInOut(displayIndicators && new) {
            Row {
                Spacer(Modifier.width(1.unit))
                TooltipArea(text = i18n.tr("New tools launched")) {
                    NewIndicator()
                }
            }
        }
    }
}


/**
 * Subcomposes the content and stacks its children top to bottom, measuring each child with the
 * incoming constraints unchanged. The layout is as wide as the widest child and as tall as the sum
 * of all child heights; for example, children of 100x20 and 80x30 give 100x50, placed at y=0 and
 * y=20.
 */
@Composable
internal fun withSubcomposition(
    compositionSlotId: Any = "withSubcomposition",
    content: @Composable () -> Unit
) {
    SubcomposeLayout { constraints ->
        val placeables =
            subcompose(compositionSlotId, content).map { it.measure(constraints) }
        val maxLayoutSize = placeables.fold(IntSize.Zero) { acc, placeable ->
            IntSize(maxOf(acc.width, placeable.width), acc.height + placeable.height)
        }

        var nextPosition = IntOffset.Zero
        layout(maxLayoutSize.width, maxLayoutSize.height) {
            placeables.forEach { placeable ->
                placeable.placeRelative(nextPosition)
                nextPosition += IntOffset(0, placeable.height)
            }
        }
    }
}

/**
 * Each dimension is truncated toward zero by toInt, so 1001 px at density 2.0 becomes 500.
 */
private operator fun IntSize.div(f: Float): IntSize = IntSize((width / f).toInt(),(height / f).toInt())

/**
 * An installed tool matches if any of its name, version or build matches the filter.
 */
private fun InstalledToolViewState.matches(filter: String): Boolean {
    return valueMatches(name, filter) || valueMatches(version, filter) || valueMatches(build, filter)
}


/**
 * A subscription matches on its name, its description localized through i18n, or any entry in
 * toolNamesLookup.
 */
private fun SubscriptionViewState.matches(
        filter: String,
        i18n: I18n
): Boolean {
     return valueMatches(name, filter) || valueMatches(description.localize(i18n), filter) || toolNamesLookup.any { valueMatches(it, filter) }
}

/**
 * Logs a launch event to the tools counter, and also logs a remote-tool click when a remote
 * environment id is present. It then starts the launch, waits openingStateDuration, calls
 * afterLaunch, and returns the launch's Deferred without awaiting it. If the calling coroutine is
 * cancelled during the delay, delay throws and afterLaunch is not called.
 */
internal suspend fun openTool(
    statisticsManager: StatisticsManager,
    eventGenerator: FusEnums.UIGenerator,
    eventType: FusEnums.ToolType,
    launch: () -> Deferred<Unit>,
    afterLaunch: () -> Unit,
    remoteEnvId: DevEnvironmentId?,
    toolType: ApplicationType,
    toolBuild: BuildNumber
): Deferred<Unit> {
    statisticsManager.logger.logVararg(Fus.Counters.UI.tools) {
        action = FusEnums.UIAction.LAUNCH
        generator = eventGenerator
        type = eventType
    }
    remoteEnvId?.let {
        statisticsManager.logger.logVararg(Fus.Counters.RemoteDev.remoteToolClick) {
            pluginId = remoteEnvId.providerId.id
            setEnvironmentId(remoteEnvId.environmentId)
            product = toolType
            build = toolBuild
        }
    }
    // The launch starts before the delay, so the opening pause overlaps the launch instead of
    // following its completion.
    val result = launch()
    delay(openingStateDuration)
    afterLaunch()
    return result
}
