/*
 * Builds a welcome-screen widget with a header, an update banner and a two-tab switch for Projects
 * and Ports. `IdeWidget` collects `model.state` as Compose state and keeps the selected tab index
 * in remembered state. It passes both the tab list and that index down to `IdeWidgetTabSwitch`,
 * which draws the tab row in a top island and the selected tab's content below it. The header's
 * title resolves the local host name while composing.
 */
package com.jetbrains.toolbox.ui.views.ide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.components.DynamicInfoMessage
import com.jetbrains.toolbox.ui.components.layout.GatewayViewHeadless
import com.jetbrains.toolbox.viewmodel.WelcomeScreenModel

import java.net.InetAddress
import java.util.concurrent.CancellationException

import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.TabSwitchItem
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.TabSwitchLayout
import org.jetbrains.crystal.TabSwitchTabContent
import org.jetbrains.crystal.TabSwitchTabRow
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Stacks the header, the update message and the tabs vertically; the Ports tab has no content yet.
 */
@Composable
fun IdeWidget(model: WelcomeScreenModel) {
    GatewayViewHeadless {
        VerticalZebra(spacing = 1.unit) {
            Header()
            // `collectAsState` recomposes this block on each new value of `model.state`; the value
            // can be null.
            val state by model.state.collectAsState()

            // The message shows only when `toolUpdate` is non-null; the link is enabled only when
            // `canBeUpdated` is true, so a null state leaves it disabled.
            DynamicInfoMessage(state?.toolUpdate != null) {
                Text("Update available")
                Spacer(Modifier.width(0.5.unit))
                Link("Update now", enabled = state?.canBeUpdated ?: false, onClick = model::update)
            }
            // Starts at 0, the Projects tab, and survives recomposition through `remember`.
            var selectedIndexState by remember { mutableStateOf(0) }

            // The remembered callback keeps one lambda instance across recompositions, ignores the
            // `EventGenerator` argument and writes the new index into `selectedIndexState`, which
            // recomposes the switch with that tab.
            IdeWidgetTabSwitch(
                listOf(
                    TabSwitchItemTitleImpl(
                        "Projects", contentPadding = PaddingValues(top = 1.unit)) {
                        ProjectActions(model)
                        Spacer(Modifier.height(1.unit))
                        // The projects list is drawn only once a non-null state exists, and it
                        // receives that state.
                        state?.let { ProjectsList(model, it) }
                    },

                    TabSwitchItemTitleImpl(
                        "Ports", contentPadding = PaddingValues(top = 1.unit)) {

                    },
                ),
                selectedIndexState,
                remember { { index, _ -> selectedIndexState = index } })
        }
    }
}

@Composable
internal fun Header() {
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(start = 2.unit, top = 1.5.unit, end = 2.unit, bottom = 1.unit),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(1.unit)
    ) {
        EnvironmentTitle()
        // The weighted spacer takes all leftover width, pushing the icon to the row's end.
        Spacer(Modifier.weight(1.0f))
        Icon(GenericImageKeys.wideWindow, size = 20.dp)
    }
}

@Composable
private fun EnvironmentTitle() {
    Icon(GenericImageKeys.local)
    // The host name is shown only when it can be resolved; cancellation is passed on.
    val hostName: Result<String> = try {
        Result.success(InetAddress.getLocalHost().hostName)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        Result.failure(t)
    }
    hostName.onSuccess {
        Text(it)
    }
    Text("this computer", color = CrystalPalette.Grays.white53, fontSize = 13.sp, fontWeight = FontWeight.Light)
}

/**
 * Holds no state: the same `items` and `selectedTabIndex` feed both the row and the content so
 * they agree, and the tab changes only if the caller updates the index from `onSwitch`.
 */
@Composable
internal fun IdeWidgetTabSwitch(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    onSwitch: (Int, EventGenerator) -> Unit,
) {
    TabSwitchLayout(
        topContent = {
            Island(padding = PaddingValues(2.5.unit, 0.25.unit, 2.5.unit, 0.75.unit)) {
                TabSwitchTabRow(
                    items = items,
                    selectedTabIndex = selectedTabIndex,
                    onSwitch = onSwitch,
                    modifier = Modifier.fillMaxWidth(),
                    startIndent = 0.unit,
                    itemSpacing = 3.25.unit
                )
            }
        },
        bottomContent = {
            TabSwitchTabContent(items = items, selectedTabIndex = selectedTabIndex)
        },
    )
}
