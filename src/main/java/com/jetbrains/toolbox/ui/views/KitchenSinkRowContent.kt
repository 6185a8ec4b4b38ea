package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.Text
import org.jetbrains.crystal.TextColor
import org.jetbrains.crystal.selectItems
import org.jetbrains.crystal.geometry.unit

internal val KitchenSinkRowContent: @Composable RowScope.() -> Unit = {
  Row(horizontalArrangement = Arrangement.spacedBy(2.unit), verticalAlignment = Alignment.CenterVertically) {
    val selectItems = listOf(
      SelectItem(label = "Select", value = "select"),
      SelectItem(label = "Item 1", value = "1"),
      SelectItem(label = "Item 2", value = "2"),
      SelectItem(label = "Item 3", value = "3"))
    // remember keeps the chosen value across recompositions even though the item list is rebuilt
    // each time. It starts at "select", the entry labelled like a prompt.
    var selectedValue by remember { mutableStateOf(selectItems[0].value) }
    Select(items = selectItems, value = selectedValue, onValueChange = { selectedValue = it })

    // Sections group their items under an optional header, and the last section has none.
    val sectionedSelectItems = selectItems {
      item("Select with sections", "select")
      section("First section") {
        item("Item 1.1", "1.1")
        item("Item 1.2", "1.2")
        item("Item 1.3", "1.3")
      }
      section("Second section") {
        item("Item 2.1", "2.1")
        item("Item 2.2", "2.2")
        item("Item 2.3", "2.3")
      }
      section {
        item("Headerless section item", "headerless section item")
      }
    }
    // Only the top-level items pass the SelectItem filter, so the initial value is "select" from
    // the first entry. first() would throw if the builder added no plain item.
    var selectedSectionedValue by remember { mutableStateOf(sectionedSelectItems.filterIsInstance<SelectItem<String>>().first().value) }
    Select(items = sectionedSelectItems, value = selectedSectionedValue, onValueChange = { selectedSectionedValue = it })

    val menuItems = listOf(
      MenuItem(text = "Menu item 1", onClick = { }),
      MenuItem(text = "Menu item 2", onClick = { }),
      MenuItem(text = "Menu item 3", onClick = { }))

    Menu(items = menuItems, content = {
      Text("Show as Menu button")
      Icon(key = "com.intellij.toolbox.menuDropdown", contentDescription = "Show more", tint = TextColor.Primary)
    })
  }
}
