/*
 * Lays out a search Input above a TabSwitch in one Column. The caller provides the input's text
 * through tabControllableSlot and receives every edit through onTabFilterChanged, so the caller
 * decides which filter text belongs to which tab. The placeholder follows selectedTab. A tab click
 * reports its index together with the switch's generator, converted to the FUS UI generator.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.TabSwitch
import com.jetbrains.toolbox.ui.toFusUIGenerator
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.TabSwitchItem
import org.jetbrains.crystal.geometry.unit

/**
 * The main window's tabs (tools, projects, services) under one search field; the field holds the
 * selected tab's own filter, so each tab keeps its query.
 */
@Composable
fun MainTabs(
    tabs: List<TabSwitchItem>,
    selectedTab: Tab,
    selectedTabIndex: Int,
    tabControllableSlot: TextFieldValue,
    onTabSelected: (Int, FusEnums.UIGenerator) -> Unit,
    onTabFilterChanged: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
) {
    val i18n = LocalI18n.current
    Column(modifier) {
        Input(
            value = tabControllableSlot,
            modifier = Modifier.fillMaxWidth().padding(bottom = 1.unit),
            onValueChange = onTabFilterChanged,
            placeholder = when (selectedTab) {
                Tab.Tools -> i18n.tr("Search tools")
                Tab.Projects -> i18n.tr("Search projects")
                Tab.Services -> i18n.tr("Search services")
            },
        )
        // weight(1f) lets the tabs take all the column height left below the search input.
        TabSwitch(tabs, Modifier.weight(1f), selectedTabIndex) { index, generator ->
            onTabSelected(index, generator.toFusUIGenerator())
        }
    }
}
