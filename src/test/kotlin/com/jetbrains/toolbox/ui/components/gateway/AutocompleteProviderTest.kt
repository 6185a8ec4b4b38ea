/*
 * Checks the suggestion list AutocompleteProvider builds from values, groups and actions, both
 * unfiltered and filtered. It also checks which indexes the keyboard selection may land on.
 */
package com.jetbrains.toolbox.ui.components.gateway

import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

/** Combobox suggestions of the remote-development forms: group headers, dividers, actions after values. */
class AutocompleteProviderTest {
  private val hosts = ComboboxItem.Group("Hosts", null)
  private val items = listOf<ComboboxItem>(
    ComboboxItem.Value("dev-box", hosts, null),
    ComboboxItem.Value("prod", null, null),
    ComboboxItem.Action("Add host…") {},
  )

  @Test
  fun `groups get a header and a divider between them, actions come last`() {
    val texts = AutocompleteProvider(items, "").suggestions.value.list.map { it.text }
    // The group header comes first, then the divider items whose texts are before null and after
    // values, and the action last.
    assertEquals(listOf("Hosts", "dev-box", "before null", "prod", "after values", "Add host…"), texts)
  }

  @Test
  fun `filtering keeps matching values only and skips headers when selecting`() {
    val suggestions = AutocompleteProvider(items, "").getSuggestions("DEV")
    // DEV matches dev-box without regard to case. prod and the divider before it drop out, while
    // the header, the divider after values and the action stay.
    assertEquals(listOf("Hosts", "dev-box", "after values", "Add host…"), suggestions.list.map { it.text })
    // Index 0 is the Hosts header, so the first selectable index is 1.
    assertEquals(1, suggestions.firstSelectableIndex)
    // From dev-box at 1, the next selectable index skips the divider at 2 and lands on the action
    // at 3.
    assertEquals(3, suggestions.getNextSelectableIndex(1))
  }
}
