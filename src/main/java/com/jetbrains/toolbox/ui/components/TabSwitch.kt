package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.TabSwitchItem
import org.jetbrains.crystal.TabSwitchLayout
import org.jetbrains.crystal.TabSwitchTabContent
import org.jetbrains.crystal.TabSwitchTabRow

/**
 * A row of tabs over the selected tab's content. [modifier] places the whole switch (row and content).
 */
@Composable
fun TabSwitch(
    items: List<TabSwitchItem>,
    modifier: Modifier = Modifier,
    selectedTabIndex: Int = 0,
    onSelectionChanged: (Int, EventGenerator) -> Unit,
) {
    TabSwitchLayout(
        topContent = { TabSwitchTabRow(items, selectedTabIndex, onSelectionChanged) },
        modifier = modifier,
        bottomContent = { TabSwitchTabContent(items, selectedTabIndex, Modifier.weight(1f)) },
    )
}
