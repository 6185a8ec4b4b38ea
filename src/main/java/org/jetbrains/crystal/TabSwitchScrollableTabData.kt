/*
 * Scrolls a tab row to bring the selected tab as close to the center as the scroll range allows.
 * Each layout pass calls onLaidOut. Repeat calls with the same selected index and row width do
 * nothing. Otherwise it computes a target offset and launches a scroll animation in the given
 * coroutine scope.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.crystal.animations.fastTween

internal class TabSwitchScrollableTabData(
    private val scrollState: ScrollState,
    private val coroutineScope: CoroutineScope
) {
    private var selectedTab: Int? = null
    private var tabRowWidth: Int? = null
    private var job: Job? = null

    fun onLaidOut(
        density: Density,
        edgeOffset: Int,
        tabPositions: List<TabSwitchTabPosition>,
        selectedTab: Int,
        tabRowWidth: Int
    ) {
        // Skip animating if neither the selected tab nor the row width has changed.
        if (
            this.selectedTab == selectedTab &&
            this.tabRowWidth == tabRowWidth
        ) return
        this.selectedTab = selectedTab
        this.tabRowWidth = tabRowWidth

        // An index with no position still records the new values but scrolls nothing. This also
        // keeps calculateTabOffset's last() from ever seeing an empty list.
        tabPositions.getOrNull(selectedTab)?.let {
            val newOffset = calculateTabOffset(it, density, edgeOffset, tabPositions)
            // Cancelling first means rapid selections end at the latest tab instead of two
            // animations fighting over the scroll state.
            job?.cancel()
            job = coroutineScope.launch {
                scrollState.animateScrollTo(newOffset, animationSpec = fastTween())
            }
        }
    }

    private fun calculateTabOffset(
        tab: TabSwitchTabPosition,
        density: Density,
        edgeOffset: Int,
        tabPositions: List<TabSwitchTabPosition>
    ): Int {
        val totalTabRowWidth = with(density) {
            tabPositions.last().right.roundToPx() + edgeOffset
        }
        val visibleWidth = totalTabRowWidth - scrollState.maxValue
        val tabOffset = with(density) { tab.left.roundToPx() }
        val scrollerCenter = visibleWidth / 2
        val tabWidth = with(density) { tab.width.roundToPx() }
        // For example, a 300 px view with a tab at 500 px and 100 px wide gives 500 - (150 - 50) =
        // 400, which places the tab's center at the view's center.
        val centeredTabOffset = tabOffset - (scrollerCenter - tabWidth / 2)
        // How much space we have to scroll. If the visible width is >= the total width, then
        // we have no space to scroll as everything is always visible.
        val availableSpace = (totalTabRowWidth - visibleWidth).coerceAtLeast(0)
        return centeredTabOffset.coerceIn(0, availableSpace)
    }
}
