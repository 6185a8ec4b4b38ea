/*
 * Renders the tools list column as up to three stacked islands: installed tools, available
 * subscriptions and available tools. Each island appears only when its data calls for it.
 * ToolsListColumnContent takes already filtered lists and shared state from its caller and passes
 * them on to the section composables. Beyond a few remembered UI flags it keeps no state of its
 * own. The available tools island gets a hide action that flips either a filter-specific override
 * or the persisted displayAvailableTools setting.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.InternalSettings
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.components.NewToolUninstallInfo
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailable
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.jetbrains.crystal.SectionIsland
import org.jetbrains.crystal.animations.LocalHighlightedElement

/**
 * Holds every input the column needs as constructor values, so the caller builds one instance and
 * then calls it like a composable function.
 */
class ToolsListColumnContent(
    private val shownInstalledTools: List<InstalledToolViewState>,
    private val filteredAvailableSubscriptions: List<SubscriptionViewState>,
    private val filter: String,
    private val filteredAvailableTools: List<AvailableToolViewState>,
    private val filterDependentAvailableToolsVisibility: MutableState<Boolean?>,
    private val scope: CoroutineScope,
    private val storageManager: StorageManager,
    private val availableTools: State<DisplayedAvailable?>,
    private val i18n: I18n,
    private val installedTools: List<InstalledToolViewState>,
    private val statisticsManager: StatisticsManager,
    private val toolsListViewModel: ToolsListViewModel,
    private val allowReordering: Boolean,
    private val listIsFiltered: Boolean,
    private val onToolLaunching: () -> Unit,
    private val onToolLaunched: () -> Unit,
    private val remoteEnvironmentId: DevEnvironmentId?,
    private val onToolInstalling: () -> Unit,
    private val currentlyOpening: State<Set<ChannelId>>,
    private val newUninstallingToolState: MutableState<NewToolUninstallInfo?>,
    private val filterDependentAvailableSubscriptionsVisibility: MutableState<Boolean?>,
    private val finalAvailableSubscriptionsVisibility: State<Boolean>,
    private val settings: State<SelfSettings>,
    private val tbeWarningVisible: Boolean,
    private val finalAvailableToolsVisibility: State<Boolean>,
    private val availableToolsLoading: Boolean,
    private val connectedToTbe: Boolean
) {

  // Because this is an operator function, an instance is called as content(columnScope). The
  // visibility decisions below are worked out again on each recomposition from the constructor
  // values and the State reads.
  @Composable
  operator fun invoke(columnScope: ColumnScope) {
    val hasInstalledItems = shownInstalledTools.isNotEmpty()
    // Reading availableTools.value here makes this composable recompose when that state changes.
    // Only the InstallationProhibited variant turns the available tools island off.
    val isInstallationAllowed = availableTools.value !is DisplayedAvailable.InstallationProhibited
    val hasAvailableSubscriptions = filteredAvailableSubscriptions.isNotEmpty()
    // For example, an empty filter shows the section even when filteredAvailableTools is empty.
    // The filter "go" with no matches hides it, and so does any filter while installation is
    // prohibited.
    val hasVisibleAvailableItems = isInstallationAllowed && (filter.isEmpty() || filteredAvailableTools.isNotEmpty())

    if (hasInstalledItems) {
      SectionIsland {
        // The installed section gets both the full installedTools list and the shownInstalledTools
        // subset, together with the reordering and filtering flags.
        InstalledToolsSection(
          i18n = i18n,
          filter = filter,
          installedTools = installedTools,
          statisticsManager = statisticsManager,
          toolsListViewModel = toolsListViewModel,
          allowReordering = allowReordering,
          listIsFiltered = listIsFiltered,
          shownInstalledTools = shownInstalledTools,
          scope = scope,
          onToolLaunching = onToolLaunching,
          onToolLaunched = onToolLaunched,
          remoteEnvironmentId = remoteEnvironmentId,
          onToolInstalling = onToolInstalling,
          currentlyOpening = currentlyOpening,
          newUninstallingToolState = newUninstallingToolState
        )
      }
    }

    if (hasAvailableSubscriptions) {
      SectionIsland {
        // Builds the subscriptions section object and calls it at once through its trailing
        // parentheses, the same pattern this class follows.
        ToolsListSubscriptionsSection(
          i18n = i18n,
          filterDependentAvailableSubscriptionsVisibility = filterDependentAvailableSubscriptionsVisibility,
          scope = scope,
          storageManager = storageManager,
          statisticsManager = statisticsManager,
          finalAvailableSubscriptionsVisibility = finalAvailableSubscriptionsVisibility,
          filteredAvailableSubscriptions = filteredAvailableSubscriptions
        )()
      }
    }

    if (hasVisibleAvailableItems) {
      // Keyed on these three references, so the same lambda instance survives recompositions until
      // one of them is replaced.
      val hideAvailableToolsAction = remember(filterDependentAvailableToolsVisibility, scope, storageManager) {
        fun() {
          // Without a filter-specific override, toggle the persisted setting instead
          if (filterDependentAvailableToolsVisibility.value == null) {
            scope.launch {
              // The update extension on the flow applies the copy to the latest stored value, so
              // the negation is not computed from an outdated snapshot.
              storageManager.storage.update { storage ->
                storage.copy(displayAvailableTools = !storage.displayAvailableTools)
              }
            }
          } else {
            // The not-null assertion holds because the null case takes the other branch. Only the
            // filter-specific override is flipped, and the stored setting is left unchanged.
            filterDependentAvailableToolsVisibility.value = !filterDependentAvailableToolsVisibility.value!!
          }
        }
      }
      // Starts as false and is remembered at this call site, then handed to the child, which reads
      // and writes it across recompositions.
      val togglingState = remember { mutableStateOf(false) }
      // Like togglingState, this flag lives here so that it survives recompositions of the child
      // section.
      val landOnAvailableTools = remember { mutableStateOf(false) }
      // Captures the highlighted element provided by the surrounding composition at this point and
      // passes it down explicitly.
      val highlightedElement = LocalHighlightedElement.current
      // Reading settings.value subscribes this composable to settings changes, so new internal
      // settings reach the child on the next recomposition.
      val internalSettings: InternalSettings = settings.value.internal

      SectionIsland {
        ToolsListAvailableToolsContent(
          i18n = i18n,
          hideAvailableTools = hideAvailableToolsAction,
          filteredAvailableTools = filteredAvailableTools,
          tbeWarningVisible = tbeWarningVisible,
          finalAvailableToolsVisibility = finalAvailableToolsVisibility,
          toolsListViewModel = toolsListViewModel,
          internalSettings = internalSettings,
          landOnAvailableTools = landOnAvailableTools,
          togglingState = togglingState,
          availableToolsLoading = availableToolsLoading,
          connectedToTbe = connectedToTbe,
          highlightedElement = highlightedElement,
          onToolInstalling = onToolInstalling
        )()
      }
    }
  }
}
