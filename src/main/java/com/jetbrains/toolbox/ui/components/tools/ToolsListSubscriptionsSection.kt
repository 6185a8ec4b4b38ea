/*
 * Renders the available-subscriptions section as a CollapsibleColumn whose header shows the
 * subscription count and whose body lists each filtered subscription. Expansion follows
 * finalAvailableSubscriptionsVisibility. A header click changes one of two sources: the stored
 * displayAvailableSubscriptions setting when the filter-dependent visibility is null, or that
 * filter-dependent state otherwise.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.update
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.CollapsibleColumn

internal class ToolsListSubscriptionsSection(
    private val i18n: I18n,
    private val filterDependentAvailableSubscriptionsVisibility: MutableState<Boolean?>,
    private val scope: CoroutineScope,
    private val storageManager: StorageManager,
    private val statisticsManager: StatisticsManager,
    private val finalAvailableSubscriptionsVisibility: State<Boolean>,
    private val filteredAvailableSubscriptions: List<SubscriptionViewState>
) {
    @Composable
    operator fun invoke() {
        // The click lambda is remembered on its four inputs, so the same instance is reused across
        // recompositions until one of them changes.
        CollapsibleColumn(
            titleContent = {
                ColumnHeader(count = filteredAvailableSubscriptions.size, displayIndicators = !finalAvailableSubscriptionsVisibility.value) {
                    Text(i18n.tr("Available subscriptions"))
                }
            },
            accessibleContent = i18n.tr("Available subscriptions list"),
            expanded = finalAvailableSubscriptionsVisibility.value,
            onHeaderClick = remember(
                filterDependentAvailableSubscriptionsVisibility,
                scope,
                storageManager,
                statisticsManager
            ) {
                {
                    // No visibility chosen yet: resolve it in the background, otherwise just toggle it
                    if (filterDependentAvailableSubscriptionsVisibility.value == null) {
                        // Flips the persisted setting in a coroutine instead of on the click
                        // itself; update applies the copy to the latest stored value, e.g. stored
                        // true becomes false.
                        scope.launch { storageManager.storage.update { it.copy(displayAvailableSubscriptions = !it.displayAvailableSubscriptions) } }
                    } else {
                        // Reached only when the value read by the check is non-null, which is what
                        // the !! relies on.
                        val current = filterDependentAvailableSubscriptionsVisibility.value!!
                        // Writes the opposite back to the same state, e.g. false becomes true, so
                        // repeated clicks alternate.
                        filterDependentAvailableSubscriptionsVisibility.value = !current
                    }
                }
            },
            expandedContent = {
                Column(verticalArrangement = Arrangement.spacedBy(1.unit)) {
                    // Subscriptions are drawn in list order with a one-unit gap between rows, and
                    // an empty list gives an empty column.
                    filteredAvailableSubscriptions.forEach { AvailableSubscription(it) }
                }
            }
        )
    }
}
