/*
 * Builds a grouped suggestion list for a combobox and publishes it through a state flow. The
 * constructor and updateItems split items into values and actions, applyFilter stores the filter,
 * and each recomputes suggestions from the current filter. Suggestions then answers navigation
 * questions, cycling only through selectable entries.
 */
package com.jetbrains.toolbox.ui.components.gateway

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class AutocompleteProvider(
  items: List<ComboboxItem>,
  filter: String,
) {
  private var values = items.filterIsInstance<ComboboxItem.Value>()
  private var actions = items.filterIsInstance<ComboboxItem.Action>()
  private var currentFilter = filter

  /**
   * Must stay below values, actions and currentFilter, since getSuggestions reads them during
   * construction.
   */
  private val _suggestions = MutableStateFlow(getSuggestions(filter))
  val suggestions = _suggestions.asStateFlow()

  val any: Boolean
    get() = _suggestions.value.any

  fun updateItems(newItems: List<ComboboxItem>) {
    values = newItems.filterIsInstance<ComboboxItem.Value>()
    actions = newItems.filterIsInstance<ComboboxItem.Action>()
    _suggestions.value = getSuggestions(currentFilter)
  }

  fun applyFilter(filter: String) {
    currentFilter = filter
    _suggestions.value = getSuggestions(filter)
  }

  fun getSuggestions(filter: String): Suggestions {
    var previousGroup: ComboboxItem.Group? = null
    val newItems = mutableListOf<ComboboxItem>()

    // A divider and the group header are inserted whenever the group changes
    fun addValue(value: ComboboxItem.Value) {
      if (value.group != previousGroup) {
        // No divider before the first item, so the list never opens with one.
        if (newItems.isNotEmpty()) {
          newItems += Divider("before " + value.group)
        }
        if (value.group != null) {
          newItems += value.group
        }
      }

      newItems += value
      previousGroup = value.group
    }

    // An empty filter keeps every value; otherwise matches decides, which drops exact matches.
    values.filter { filter.isEmpty() || it.matches(filter) }
      .forEach(::addValue)

    // Actions are added only when some value survived the filter, so an empty result stays empty.
    if (newItems.isNotEmpty() && actions.isNotEmpty()) {
      newItems += Divider("after values")
      newItems.addAll(actions)
    }
    return Suggestions(newItems.toList())
  }

  data class Suggestions(val list: List<ComboboxItem>) {
    val any = list.any()
    private val selectableItemIndices = list.indices.filter { list[it] is SelectableComboboxItem }

    val firstSelectableIndex: Int
      get() = selectableItemIndices.firstOrNull() ?: -1

    fun getPreviousSelectableIndex(selectedItemIndex: Int): Int {
      val index = selectableItemIndices.indexOf(selectedItemIndex)
      val prevIndex = when {
        // Wraps backwards: with selectable indices [1, 2, 4] and selection 1, (0 + 3 - 1) % 3 = 2
        // gives 4; an unselectable selection yields -1.
        index > -1 -> (index + selectableItemIndices.count() - 1) % selectableItemIndices.count()
        else -> -1
      }
      return if (prevIndex in selectableItemIndices.indices) {
        selectableItemIndices[prevIndex]
      } else {
        -1
      }
    }

    fun getNextSelectableIndex(selectedItemIndex: Int): Int {
      val index = selectableItemIndices.indexOf(selectedItemIndex)
      val nextIndex = when {
        // An unknown selection starts at the first selectable entry; with none selectable the
        // range check returns -1.
        index > -1 -> (index + 1) % selectableItemIndices.count()
        else -> 0
      }
      return if (nextIndex in selectableItemIndices.indices) {
        selectableItemIndices[nextIndex]
      } else {
        -1
      }
    }

    fun getSelectableItem(index: Int) = list.getOrNull(index)
  }
}
