/*
 * Holds the main page's tab list and selection as a state flow. The first selection comes from
 * storage, then a coroutine rebuilds the list whenever enterprise settings emit. selectTab updates
 * the state, persists the choice, logs it and calls onTabChanged, in that order.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.settings.Tab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainTabsViewModel(
  private val statisticsManager: StatisticsManager,
  private val storageManager: StorageManager,
  enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
  private val onTabChanged: (Tab) -> Unit,
  coroutineScope: CoroutineScope,
) {
  /**
   * The initial state always offers all three tabs and selects the one saved in storage;
   * enterprise settings may trim the list later.
   */
  private val _state: MutableStateFlow<MainTabsState> = run {
    val selectedTab = storageManager.storage.value.selectedMainPageTab

    val tabs: List<Tab> = listOf(
      Tab.Tools,
      Tab.Projects,
      Tab.Services,
    )

    val selectedTabIndex = tabs.indexOfFirst { it == selectedTab }

    MutableStateFlow(
      MainTabsState(
        tabs = tabs,
        selectedTab = tabs[selectedTabIndex],
        selectedTabIndex = selectedTabIndex,
      )
    )
  }

  val state: StateFlow<MainTabsState> = _state.asStateFlow()

  init {
    coroutineScope.launch {
      // Null settings, or showServicesTab not equal to false, keep all three tabs.
      enterpriseToolboxSettingsProvider.settings.collect { toolboxSettings ->
        val updatedTabs = if (toolboxSettings != null && toolboxSettings.showServicesTab.value == false) {
          listOf(
            Tab.Tools,
            Tab.Projects,
          )
        } else {
          listOf(
            Tab.Tools,
            Tab.Projects,
            Tab.Services,
          )
        }

        // Removing tab that was before, fallback to first tab
        val updatedIndex = if (state.value.selectedTabIndex >= updatedTabs.size) {
          // Example: Services is selected at index 2 and then hidden, so 2 >= 2 and Tools at index
          // 0 is shown. Storage and onTabChanged are left untouched here.
          0
        } else {
          state.value.selectedTabIndex
        }

        _state.value = MainTabsState(
          tabs = updatedTabs,
          selectedTab = updatedTabs[updatedIndex],
          selectedTabIndex = updatedIndex,
        )
      }
    }
  }

  fun selectTab(tab: Tab) {
    // A tab missing from the current list, such as Services once hidden, is ignored with no state,
    // storage or logging change.
    if (!state.value.tabs.any { it == tab }) return

    _state.update {
      val index = it.tabs.indexOf(tab)

      it.copy(
        selectedTab = tab,
        selectedTabIndex = index,
      )
    }

    storageManager.storage.update {
      it.copy(selectedMainPageTab = tab)
    }

    statisticsManager.logger.log(Fus.States.UI.tabs, tab)
    onTabChanged(tab)
  }
}
