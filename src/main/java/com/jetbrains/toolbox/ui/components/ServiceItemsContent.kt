/*
 * Composes one row per service generator. For each row it collects the generator's info flow, so a
 * change in that generator's info recomposes its row. It also holds a per-row context-menu flag
 * and wires clicks to navigation and actions. The connect-dialog state, the coroutine scope and
 * the managers are shared by every row, while the menu flag belongs to one row.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.crystal.decorations.onRightClick
import org.jetbrains.crystal.layout.CollapsibleColumnScope

/**
 * Maps a list of [ServiceGenerator]s into items in a [CollapsibleColumn].
 * Each generator is rendered as a [LargeItem] that opens the service overview on click
 * and expands its context menu on right-click.
 *
 * The returned lambda is a `@Composable CollapsibleColumnScope.() -> Unit` for use as a CollapsibleColumn `content`.
 */
internal fun serviceItemsContent(
    availableServiceGenerators: List<ServiceGenerator<ServiceInstance>>,
    navigator: Navigator,
    itemContentPadding: PaddingValues,
    i18n: I18n,
    connectServiceDialogState: MutableState<Boolean>,
    statisticsManager: StatisticsManager,
    localScope: CoroutineScope,
    serviceManager: ServiceManager,
): @Composable CollapsibleColumnScope.() -> Unit = {
    availableServiceGenerators.forEach { generator ->
        val serviceInfo = generator.info.collectAsState().value

        // The flag is remembered by call position inside the loop, and it is keyed on the
        // generator id. If the list [A, B] is reordered to [B, A], both positions see a new id, so
        // both flags start again at false instead of a menu staying open on the wrong service.
        val contextMenuExpanded = remember(generator.id) { mutableStateOf(false) }

        // The right-click handler only ever sets the flag to true. The same state object goes to
        // serviceActions, which is the only other place here that receives it. A left click
        // navigates by generator id, so it does not depend on the collected info.
        LargeItem(
            modifier =
                Modifier.onRightClick(
                    onClick = { contextMenuExpanded.value = true },
                ),
            icon = { ServiceInfoIcon(serviceInfo, it) },
            onClick = { navigator.navigate(Screen.ServiceOverview(generator.id)) },
            contentPadding = itemContentPadding,
            title = serviceInfoTitle(i18n = i18n, serviceInfo = serviceInfo),
            action =
                serviceActions(
                    generator = generator,
                    i18n = i18n,
                    connectServiceDialogState = connectServiceDialogState,
                    statisticsManager = statisticsManager,
                    localScope = localScope,
                    serviceManager = serviceManager,
                    serviceInfo = serviceInfo,
                    contextMenuExpanded = contextMenuExpanded,
                ),
            description = serviceInfoDetails(i18n = i18n, serviceInfo = serviceInfo),
        )
    }
}
