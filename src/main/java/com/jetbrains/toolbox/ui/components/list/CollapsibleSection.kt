/*
 * Builds the rows of a collapsible section: a header row followed by one row per element, or no
 * rows when the receiver list is empty. The expanded flag lives in remembered Compose state. It is
 * seeded from the caller's value, then from the map persisted in storage under storageKey, then
 * defaults to true. Clicking the header flips the flag, writes it back to storage in a coroutine
 * and, on expanding, calls onExpanded once the animation time has passed. The visible row count is
 * animated between zero and the list size, so rows appear or vanish gradually rather than all at
 * once.
 */
package com.jetbrains.toolbox.ui.components.list

import androidx.compose.animation.core.animateIntAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.ui.LocalStorageManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.jetbrains.crystal.animations.defaultTween

@Composable
fun <T> List<T>.collapsibleSection(
    storageKey: String,
    collapseAnimationDuration: Int = 250,
    expanded: Boolean? = null,
    onExpanded: suspend () -> Unit,
    headerContent: (expanded: Boolean, onClick: () -> Unit) -> ListItem,
    itemContent: (T) -> ListItem,
    emptyContent: () -> ListItem? = { null },
): List<ListItem> {
    val list = this
    return buildList {
        val storageManager = LocalStorageManager.current
        val storage by storageManager.storage.collectAsState()

        val scope = rememberCoroutineScope()

        if (list.isNotEmpty()) {
            // Keyed on expanded, so a new caller value resets the flag and drops the user's last
            // toggle.
            val listExpandedState = remember(expanded) {
                mutableStateOf(expanded ?: storage.expandedListSections[storageKey] ?: true)
            }

            add(headerContent(listExpandedState.value) {
                listExpandedState.value = !listExpandedState.value

                scope.launch {
                    // Copies the whole stored map and changes only this key, leaving other
                    // sections' flags as they were.
                    val expandedListSections = storage.expandedListSections.toMutableMap()
                    expandedListSections[storageKey] = listExpandedState.value

                    storageManager.storage.update {
                        it.copy(expandedListSections = expandedListSections)
                    }

                    if (listExpandedState.value) {
                        // Let the expand animation finish before notifying
                        delay(collapseAnimationDuration.toDuration(DurationUnit.MILLISECONDS))
                        onExpanded()
                    }
                }
            })

            if (listExpandedState.value && list.isEmpty()) {
                emptyContent()?.let {
                    add(it)
                }
            }

            // With 8 elements, collapsing animates the count from 8 down to 0 over
            // collapseAnimationDuration, so take below drops trailing rows until only the header
            // remains.
            val maxItems by animateIntAsState(
                if (listExpandedState.value.not()) 0 else list.size,
                defaultTween(collapseAnimationDuration)
            )

            addAll(list.take(maxItems).map {
                itemContent(it)
            })
        }
    }
}
