package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.ServicesList
import com.jetbrains.toolbox.ui.components.projects.ProjectsList
import com.jetbrains.toolbox.ui.navigation.changeTabToProjects
import com.jetbrains.toolbox.ui.navigation.changeTabToServices
import com.jetbrains.toolbox.ui.navigation.changeTabToTools
import com.jetbrains.toolbox.ui.navigation.title
import com.jetbrains.toolbox.ui.views.settings.components.MainTabs
import com.jetbrains.toolbox.viewmodel.MainTabsViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import org.jetbrains.crystal.DisposableShortcutSubscription
import org.jetbrains.crystal.HotkeyTooltip
import org.jetbrains.crystal.TabSwitchItemImpl
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.geometry.unit

@Composable
fun MainPageBodyWithTabs(
    updatesCount: Int,
    mainTabsViewModel: MainTabsViewModel,
    projectListViewModel: ProjectListViewModel,
    toolsBody: @Composable (
        filter: TextFieldValue,
        toolsListScrollState: ScrollState,
        onEsc: () -> Unit,
    ) -> Unit,
) {
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val tabsState by mainTabsViewModel.state.collectAsState()

    // Keyed on the tab count, so the shortcuts are subscribed again whenever tabs are added or
    // removed.
    DisposableShortcutSubscription(tabsState.tabs.size) {
        subscribe(changeTabToTools) {
            statisticsManager.onMainTabSelected(UIGenerator.SHORTCUT, Tab.Tools)
            mainTabsViewModel.selectTab(Tab.Tools)
        }

        subscribe(changeTabToProjects) {
            statisticsManager.onMainTabSelected(UIGenerator.SHORTCUT, Tab.Projects)
            mainTabsViewModel.selectTab(Tab.Projects)
        }

        subscribe(changeTabToServices) {
            statisticsManager.onMainTabSelected(UIGenerator.SHORTCUT, Tab.Services)
            mainTabsViewModel.selectTab(Tab.Services)
        }
    }

    // TextFieldValue keeps the cursor and selection as well as the text, and rememberSaveable
    // keeps all three across saved-state restores.
    var tool by rememberSaveable { mutableStateOf(TextFieldValue("")) }
    var project by rememberSaveable { mutableStateOf(TextFieldValue("")) }
    var service by rememberSaveable { mutableStateOf(TextFieldValue("")) }

    val toolsListScrollState = rememberScrollState()

    // Remembered once so toolsBody gets the same lambda on every recomposition; it still sees the
    // latest filter because it reads and writes the state behind tool rather than a captured copy.
    // It only writes when the text is non-empty, so clearing an empty filter changes no state.
    val emptyToolFilter = remember {
        {
            if (tool.text.isNotEmpty()) {
                tool = TextFieldValue(text = "")
            }
        }
    }
    // Each tab keeps its own filter text, so switching tabs shows that tab's earlier query instead
    // of carrying one over.
    val currentTabFilter = when (tabsState.selectedTab) {
        Tab.Tools -> tool
        Tab.Projects -> project
        Tab.Services -> service
    }
    val tabItems = tabsState.tabs.map { tab ->
        when (tab) {
            Tab.Tools -> {
                TabSwitchItemTitleImpl(
                    title = Tab.Tools.title,
                    badgeCount = if (updatesCount > 0) updatesCount.toString() else null,
                    tooltip = {
                        HotkeyTooltip(
                            text = i18n.tr("Switch to tools"),
                            hotkeys = arrayOf(changeTabToTools)
                        )
                    },
                    closable = false,
                    padding = PaddingValues(horizontal = 0.dp, vertical = 0.dp)
                ) {
                    toolsBody(tool, toolsListScrollState, emptyToolFilter)
                }
            }

            Tab.Projects -> {
                TabSwitchItemImpl(
                    title = { BasicText(Tab.Projects.title) },
                    tooltip = {
                        HotkeyTooltip(
                            text = i18n.tr("Switch to projects"),
                            hotkeys = arrayOf(changeTabToProjects)
                        )
                    },
                    closable = false,
                    padding = PaddingValues(horizontal = 0.dp, vertical = 0.dp)
                ) {
                    ProjectsList(
                        viewModel = projectListViewModel,
                        query = project.text,
                        clear = {
                            if (project.text.isNotEmpty()) {
                                // As with the tools filter, an empty query is left alone so no
                                // state change is made.
                                project = TextFieldValue(text = "")
                            }
                        },
                        gotoTools = { mainTabsViewModel.selectTab(Tab.Tools) }
                    )
                }
            }

            Tab.Services -> {
                TabSwitchItemTitleImpl(
                    title = Tab.Services.title,
                    tooltip = {
                        HotkeyTooltip(
                            text = i18n.tr("Switch to services"),
                            hotkeys = arrayOf(changeTabToServices)
                        )
                    },
                    closable = false,
                    padding = PaddingValues(horizontal = 0.dp, vertical = 0.dp)
                ) {
                    ServicesList(
                        visibleName = service.text,
                    )
                }
            }
        }
    }

    MainTabs(
        tabs = tabItems,
        selectedTab = tabsState.selectedTab,
        selectedTabIndex = tabsState.selectedTabIndex,
        tabControllableSlot = currentTabFilter,
        onTabSelected = { index, uiGenerator ->
            statisticsManager.onMainTabSelected(uiGenerator, tabsState.tabs[index])
            mainTabsViewModel.selectTab(tabsState.tabs[index])
        },
        onTabFilterChanged = {
            when (tabsState.selectedTab) {
                Tab.Tools -> tool = it
                Tab.Projects -> project = it
                Tab.Services -> service = it
            }
        },
        modifier = Modifier.padding(start = 1.unit, end = 1.unit, bottom = 1.unit)
    )
}
