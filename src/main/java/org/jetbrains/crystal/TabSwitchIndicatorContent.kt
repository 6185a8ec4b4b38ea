/*
 * Binds a composable indicator to a fixed list of tab positions so callers can invoke it with no
 * arguments.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Composable

internal class TabSwitchIndicatorContent(
    private val indicator: @Composable (List<TabSwitchTabPosition>) -> Unit,
    private val tabPositions: List<TabSwitchTabPosition>
) {
    @Composable
    operator fun invoke() = indicator(tabPositions)
}
