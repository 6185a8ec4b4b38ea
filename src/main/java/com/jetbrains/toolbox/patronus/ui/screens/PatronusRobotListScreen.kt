/*
 * Shows every robot entity as a scrollable list, newest start time first. Each entry is a
 * clickable island that asks the UI service to load that robot and navigate to it. The list is
 * rebuilt from PatronusRobotEntity.all() on every recomposition. The first entry with a load
 * requested controls the whole list: it gets an animated border, every other entry is dimmed, and
 * clicks are turned off for all entries until no load is pending. A one-item selector sits above
 * the list, and a launched effect sets the navigator's screen title.
 */
package com.jetbrains.toolbox.patronus.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.PointerIcon

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.patronus.entity.PatronusRobotEntity
import com.jetbrains.toolbox.patronus.ui.LocalPatronusUiService
import com.jetbrains.toolbox.patronus.ui.components.PatronusBuild
import com.jetbrains.toolbox.ui.components.gateway.animatedBorder
import com.jetbrains.toolbox.ui.components.layout.ViewBody
import com.jetbrains.toolbox.ui.components.layout.ViewTopSpacer
import com.jetbrains.toolbox.ui.navigation.LocalNavigator

import org.jetbrains.crystal.Island
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.islandCornerRadius
import org.jetbrains.crystal.layout.VerticalScrollable

@Composable
fun PatronusRobotListScreen() {
    val uiService = LocalPatronusUiService.current
    // The scrollbar adapter and the LazyColumn share this one state, so the scrollbar follows the
    // list's scroll position.
    val scrollableState = rememberLazyListState()
    val navigator = LocalNavigator.current
    // Sorting comes before the search below, so with several loads requested the newest wins. For
    // example, if robots started at 10 and 20 are both loading, only the one started at 20 gets
    // the border, and the other is dimmed like an idle entry.
    val builds = PatronusRobotEntity.all().sortedByDescending { it.startedAt }
    // While one robot is loading, the other entries are dimmed and not clickable
    val anyLoading = builds.firstOrNull { it.isLoadRequested }

    Column {
        ViewTopSpacer()
        ViewBody(PaddingValues(0.unit)) {
            Row(
                modifier = Modifier.padding(horizontal = 1.unit).padding(bottom = 1.unit),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {

                var options = listOf(
                    SelectItem(
                        "Show all builds",
                        "select"
                    )
                )
                // remember keeps the chosen value across recompositions; it starts at the first
                // option's value.
                var selectedOption by remember { mutableStateOf(options[0].value) }

                Select(
                    items = options,
                    selectedValue = selectedOption,
                    onSelectedChange = { selectedOption = it }
                )
            }

            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                VerticalScrollable(rememberScrollbarAdapter(scrollableState), Modifier.fillMaxSize()) {
                    LazyColumn(
                        state = scrollableState
                    ) {
                        // Keying by entity id lets Compose match each item to its own robot when
                        // the sort order changes between recompositions.
                        items(builds.size, key = { builds[it].id }) {
                            // The id is read here so the click handler keeps this row's robot id.
                            val buildId = builds[it].id
                            // Opacity is 1 for every entry when nothing is loading, and for the
                            // loading entry itself. Any other entry falls back to 0.7 while a load
                            // is pending. Entities are compared with ==, so their equality decides
                            // which entry counts as loading.
                            Island(
                                modifier =
                                Modifier
                                    .padding(horizontal = 1.unit, vertical = 0.25.unit)
                                    .alpha(
                                        1f.takeIf { _ -> anyLoading == null || anyLoading == builds[it] } ?: 0.7f
                                    )
                                    .cursor(PointerIcon.Hand)
                                    .let { modifier ->
                                        if (anyLoading == builds[it]) modifier.animatedBorder(
                                            islandCornerRadius
                                        ) else modifier
                                    }
                                    .clickable(enabled = anyLoading == null) {
                                        // The navigator is passed along so the service can move to
                                        // the next screen after it schedules the load.
                                        uiService.scheduleRobotLoadingAndNavigate(navigator, buildId)
                                    }
                            ) {
                                // The island holds only the build's content; opacity, border and
                                // click handling all come from the modifier chain above.
                                PatronusBuild(builds[it])
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.width(1.unit))
        }
    }
    // Keying the effect on Unit runs it once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        navigator.currentScreenTitle = trl("Patronus")
    }
}
