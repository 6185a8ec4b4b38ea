package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING
import com.jetbrains.toolbox.ui.components.EnterpriseDialogs
import com.jetbrains.toolbox.ui.components.layout.ViewTopSpacer
import com.jetbrains.toolbox.ui.components.tools.ToolsList
import com.jetbrains.toolbox.viewmodel.MainTabsViewModel
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.ToolboxVersionUpdateDialogViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.EnterpriseLicenseLimitDialogViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.decorations.focusClearer

// Builds the main page: the optional narrow header, the spacer, the tabbed page body and the dialogs.
@Composable
fun Main(
    isWide: Boolean,
    mainTabsViewModel: MainTabsViewModel,
    toolsListViewModel: ToolsListViewModel,
    projectListViewModel: ProjectListViewModel,
    providerSelectorViewModel: ProviderSelectorViewModel,
    selfUpdates: SelfUpdateViewModel,
    toolboxVersionUpdateDialogViewModel: ToolboxVersionUpdateDialogViewModel,
    licenseLimitDialogViewModel: EnterpriseLicenseLimitDialogViewModel
) {
    Column(modifier = Modifier.focusClearer()) {
        ViewTopSpacer()
        // The narrow header and its padding appear only when not wide; the spacer keeps the header
        // from touching the tab body.
        if (!isWide) {
            NarrowMainHeader(selfUpdates, providerSelectorViewModel)
            Spacer(Modifier.height(APP_VERTICAL_PADDING))
        }
        // TopStart alignment pins the body and any overlaid dialogs to the same top-left corner.
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.TopStart
        ) {
            // Collecting the installed state here re-runs this Box content whenever it emits, so
            // the update count passed to the tabs stays current.
            val updates = toolsListViewModel.installed.collectAsState().value.updatesCount
            MainPageBodyWithTabs(
                updateCount = updates,
                mainTabsViewModel = mainTabsViewModel,
                projectListViewModel = projectListViewModel,
                toolsSearchField = { toolFilter, toolsListScrollState, emptyToolFilter ->
                    // The same callback serves both filter-clearing slots of the list.
                    ToolsList(
                        viewModel = toolsListViewModel,
                        toolFilter = toolFilter.text,
                        toolsListScrollState = toolsListScrollState,
                        onEscape = emptyToolFilter,
                        onClearFilter = emptyToolFilter
                    )
                }
            )

            // Placed after the tab body inside the same Box, so whatever these dialogs draw in
            // this Box stacks over the body rather than taking a slot in the Column.
            EnterpriseDialogs(
                toolboxVersionUpdateDialogViewModel,
                licenseLimitDialogViewModel
            )
        }
    }
}
