/*
 * Defines the item kinds a combobox list holds: values, actions and group headers. Each overrides
 * equality to compare only text, plus group for values, so items differing only in their callbacks
 * or action model count as equal; AutocompleteProvider relies on this when detecting group
 * changes.
 */
package com.jetbrains.toolbox.ui.components.gateway

import com.jetbrains.toolbox.viewmodel.ActionModel

sealed interface ComboboxItem {
  val text: String

  data class Value(
    override val text: String,
    val group: Group?,
    val onDelete: (() -> Unit)?,
  ) : ComboboxItem, SelectableComboboxItem {
    /**
     * Kept consistent with equals, leaving out onDelete.
     */
    override fun hashCode() = text.hashCode() + (group?.hashCode() ?: 0)

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false
      other as Value
      if (text != other.text) return false
      if (group != other.group) return false
      return true
    }

    /**
     * True when the text contains the filter, ignoring case, but does not equal it, so a fully
     * typed entry is no longer suggested.
     */
    fun matches(filter: String): Boolean =
      !text.equals(filter, ignoreCase = true) && text.contains(filter, ignoreCase = true)
  }

  data class Action(override val text: String, val onClick: () -> Unit) : ComboboxItem, SelectableComboboxItem {
    override fun hashCode() = text.hashCode()

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false
      other as Action
      return text == other.text
    }
  }

  data class Group(override val text: String, val action: ActionModel?) : ComboboxItem {
    override fun hashCode() = text.hashCode()

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false
      other as Group
      return text == other.text
    }
  }
}
