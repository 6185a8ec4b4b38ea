/*
 * Builds a tab control in separate pieces: a sideways-scrolling row of tab titles with an animated
 * underline and edge fades, a box for the selected item's content, and a column that stacks the
 * two. The row's custom layout measures every tab and computes their left edges and total width.
 * On each layout pass it stores the positions in state for the underline and reports them, with
 * the selected index, to the scroll helper. The caller owns the selected index and hears clicks
 * through onSwitch; an index outside the list shows neither content nor underline.
 */
package org.jetbrains.crystal

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.decorations.clickable
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Height of a row of tabs; screens above a bottom tab row leave this much room.
 */
val defaultTabHeight: Dp = 4.unit

/**
 * Padding around a tab's content when the item does not give its own.
 */
val defaultTabSwitchContentPadding: PaddingValues = PaddingValues(horizontal = 1.unit, vertical = 1.unit)

private val TabIndicatorHeight = 2.dp
private val TabPadding = PaddingValues(horizontal = 0.25.unit, vertical = 0.75.unit)

/**
 * The tab row above ([topContent]) and the selected tab's content below it.
 */
@Composable
fun TabSwitchLayout(
    topContent: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    bottomContent: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier, verticalArrangement = Arrangement.Top) {
        topContent()
        bottomContent()
    }
}

/**
 * Shows the content of the selected item, in the item's own padding.
 */
@Composable
fun TabSwitchTabContent(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    modifier: Modifier = Modifier,
) {
    // An out-of-range index draws nothing, not even the padded box.
    val item = items.getOrNull(selectedTabIndex) ?: return
    Box(modifier.fillMaxWidth().padding(item.contentPadding)) {
        item.content()
    }
}

/**
 * A row of tab titles that scrolls sideways when it does not fit, keeps the selected tab in view
 * and underlines it. Fades at the edges show that there is more to scroll to.
 */
@Composable
fun TabSwitchTabRow(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    onSwitch: (Int, EventGenerator) -> Unit,
    modifier: Modifier = Modifier,
    startIndent: Dp = 0.unit,
    itemSpacing: Dp = 2.unit,
) {
    // One scroll state drives both the horizontal scroll and the two edge fades below.
    val scrollState = rememberScrollState()
    val coroutineScope = rememberCoroutineScope()
    // The helper is rebuilt only when the scroll state or coroutine scope changes; the layout pass
    // below feeds it the tab positions and the total width.
    val scrollableTabData = remember(scrollState, coroutineScope) { TabSwitchScrollableTabData(scrollState, coroutineScope) }
    // Positions are in dp from the last layout pass; the list starts empty, so no underline is
    // drawn until the first pass.
    var tabPositions by remember { mutableStateOf(emptyList<TabSwitchTabPosition>()) }

    // Min intrinsic height sizes this box to the tab row, so the fades' fillMaxHeight matches the
    // tabs rather than the parent.
    Box(modifier.height(IntrinsicSize.Min)) {
        Box(Modifier.horizontalScroll(scrollState)) {
            Layout(
                content = {
                    items.forEachIndexed { index, item ->
                        TabSwitchTab(item, index == selectedTabIndex) { onSwitch(index, EventGenerator.Mouse) }
                    }
                },
            ) { measurables, constraints ->
                val start = startIndent.roundToPx()
                val spacing = itemSpacing.roundToPx()
                // Each tab is measured with no width limit and at most the row's height, so tabs
                // keep their natural width and the scroll handles any overflow.
                val placeables = measurables.map { it.measure(Constraints(maxHeight = constraints.maxHeight)) }
                val height = placeables.maxOfOrNull { it.height } ?: 0
                // runningFold yields one more entry than there are tabs: each tab's left edge,
                // then a value one spacing past the last tab. For example, start 10, widths 50 and
                // 30 and spacing 8 give 10, 68 and 106.
                val lefts = placeables.runningFold(start) { x, p -> x + p.width + spacing }
                // The trailing spacing is dropped and the start indent is added again as end
                // padding, so the example gives 106 - 8 + 10 = 108; with no tabs, the width is the
                // two indents alone.
                val width = if (placeables.isEmpty()) 2 * start else lefts.last() - spacing + start
                val positions = placeables.mapIndexed { i, p -> TabSwitchTabPosition(lefts[i].toDp(), p.width.toDp()) }
                // State is written only when the positions differ, so an unchanged layout does not
                // recompose the underline again.
                if (positions != tabPositions) tabPositions = positions
                scrollableTabData.onLaidOut(this, start, positions, selectedTabIndex, width)
                layout(width, height) {
                    // Tabs shorter than the tallest are centred vertically.
                    placeables.forEachIndexed { i, p -> p.place(lefts[i], (height - p.height) / 2) }
                }
            }
            // A new indicator is made only when the positions or the selection change.
            val indicator = remember(tabPositions, selectedTabIndex) {
                TabSwitchIndicatorContent({ TabSwitchIndicator(it, selectedTabIndex) }, tabPositions)
            }
            // The underline sits inside the scrolled box, so it moves with the tabs when they
            // scroll.
            Box(Modifier.align(Alignment.BottomStart)) { indicator() }
        }
        // Each fade's content is remembered per box scope, so it keeps its identity across
        // recompositions.
        val startBlinker = remember(this) { TabSwitchStartBlinkerContent(this) }
        val endBlinker = remember(this) { TabSwitchEndBlinkerContent(this) }
        // The start fade shows once the row has scrolled away from its left edge.
        AnimatedVisibility(
            scrollState.value > 0,
            Modifier.align(Alignment.CenterStart).fillMaxHeight(),
            fadeIn(fastTween()),
            fadeOut(fastTween()),
        ) { startBlinker(this) }
        // The end fade shows while more tabs lie past the right edge.
        AnimatedVisibility(
            // maxValue is Int.MAX_VALUE until the row has been laid out once.
            scrollState.value < scrollState.maxValue && scrollState.maxValue != Int.MAX_VALUE,
            Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
            fadeIn(fastTween()),
            fadeOut(fastTween()),
        ) { endBlinker(this) }
    }
}

@Composable
private fun TabSwitchIndicator(tabPositions: List<TabSwitchTabPosition>, selectedTabIndex: Int) {
    // No underline is drawn for an out-of-range index; otherwise left and width animate, so the
    // underline slides and resizes to the newly selected tab.
    val position = tabPositions.getOrNull(selectedTabIndex) ?: return
    val left by animateDpAsState(position.left, fastTween())
    val width by animateDpAsState(position.width, fastTween())
    Box(
        Modifier
            .offset(x = left)
            .width(width)
            .height(TabIndicatorHeight)
            .background(CrystalPalette.Blues.primaryAccent.current, RoundedCornerShape(TabIndicatorHeight / 2))
    )
}

@Composable
private fun TabSwitchTab(item: TabSwitchItem, selected: Boolean, onClick: () -> Unit) {
    // The title colour animates between the primary and secondary text colours as the selection
    // changes.
    val color by animateColorAsState(
        (if (selected) CrystalPalette.General.primaryText else CrystalPalette.General.secondaryText).current,
        fastTween()
    )
    val style = MaterialTheme.typography.h4.copy(color = color)
    val tab = @Composable {
        // Disabled tabs draw at half alpha and take no clicks; clickable comes before padding, so
        // the padding is part of the click area.
        Row(
            item.modifier
                .alpha(if (item.enabled) 1f else 0.5f)
                .clickable(item.enabled, rememberDefaultIndication(), onClick = onClick)
                .padding(TabPadding),
            horizontalArrangement = Arrangement.spacedBy(0.5.unit),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            WithContentColor(color) {
                item.tabContent(style)
                // An optional badge follows the title, as small text on a rounded background.
                item.badge?.let {
                    Text(
                        it,
                        Modifier
                            .background(CrystalPalette.General.primaryBackground.current, RoundedCornerShape(0.5.unit))
                            .padding(horizontal = 0.5.unit),
                        style = MaterialTheme.typography.body2,
                    )
                }
            }
        }
    }
    val tooltip = item.tooltip
    // Only a tab with a tooltip is wrapped in a tooltip area; any other tab is drawn directly.
    if (tooltip != null) {
        androidx.compose.foundation.TooltipArea(
            tooltip = { RichTooltip { tooltip() } },
            tooltipPlacement = defaultTooltipPlacement,
            content = tab,
        )
    } else {
        tab()
    }
}
