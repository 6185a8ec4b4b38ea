/*
 * Two kitchen-sink demo rows of Crystal controls: a composable lambda with a flat select, a
 * sectioned select and a dropdown menu, and a RowScope composable that drives snackbars. Each
 * select keeps its chosen value in remembered state, which its onSelectedChange callback
 * overwrites so the control recomposes with the new value. The snackbar row keeps the input text,
 * the text-only flag and the last opened SnackbarInfo in remembered state. Its button launches
 * openSnackbar, which closes the previous snackbar, creates a new one, stores it through onOpen
 * and then shows it, while a close button fades in once a SnackbarInfo is stored.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalSnackbarManager
import com.jetbrains.toolbox.manager.SnackbarManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.Text
import org.jetbrains.crystal.TextColor
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.selectItems

internal val KitchenSinkRowContent: @Composable RowScope.() -> Unit = {
  Row(horizontalArrangement = Arrangement.spacedBy(2.unit), verticalAlignment = Alignment.CenterVertically) {
    val selectItems = listOf(
      SelectItem(text = "Select", value = "select"),
      SelectItem(text = "Item 1", value = "1"),
      SelectItem(text = "Item 2", value = "2"),
      SelectItem(text = "Item 3", value = "3"))
    // The list is rebuilt on every recomposition, but remember keeps the chosen value, which
    // starts as "select".
    var selectedValue by remember { mutableStateOf(selectItems[0].value) }
    Select(items = selectItems, selectedValue = selectedValue, onSelectedChange = { selectedValue = it })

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
    // Only SelectItem<String> entries count here, so the start value is the first such entry in
    // builder order; first() throws if there is none.
    var selectedSectionedValue by remember { mutableStateOf(sectionedSelectItems.filterIsInstance<SelectItem<String>>().first().value) }
    Select(items = sectionedSelectItems, selectedValue = selectedSectionedValue, onSelectedChange = { selectedSectionedValue = it })

    val menuItems = listOf(
      MenuItem(text = "Menu item 1", onClick = { }),
      MenuItem(text = "Menu item 2", onClick = { }),
      MenuItem(text = "Menu item 3", onClick = { }))

    // The anchor slot is the clickable trigger, showing a label next to a chevron icon.
    Menu(items = menuItems, anchor = {
      Text("Show as Menu button")
      Icon(key = GenericImageKeys.chevronDown, contentDescription = "Show more", tint = TextColor.Primary)
    })
  }
}


/**
 * Snackbar demo: an input for the snackbar text, a button that opens the snackbar
 * and a "text-only" toggle; the opened snackbar is shown while it is set.
 *
 * @receiver the [RowScope] must be provided in the composable calling it
 */
@Composable
fun RowScope.KitchenSinkRowContent() {
    val snackbarManager = LocalSnackbarManager.current
    // Coroutines launched from this scope are cancelled when the composable leaves composition.
    val scope = rememberCoroutineScope()
    var textOnlyChecked by remember { mutableStateOf(false) }
    var snackbarText by remember { mutableStateOf(TextFieldValue("")) }
    val defaultText = "Snackbar text"
    // Stays null until the first open and then holds the latest snackbar; its nullness drives the
    // FadeInOut below.
    var snackbarInfo by remember { mutableStateOf<SnackbarInfo?>(null) }

    VerticalZebra(spacing = getUnit(1)) {
        Input(value = snackbarText, onValueChange = { snackbarText = it }, placeholder = defaultText)
        HorizontalZebra(spacing = getUnit(1), verticalAlignment = Alignment.CenterVertically) {
            Button("Open snackbar", enabled = true, onClick = {
                scope.launch {
                    // The current text, flag and previous info are read when the button is
                    // clicked, not when the row was composed.
                    openSnackbar(
                        snackbarManager = snackbarManager,
                        snackbarText = snackbarText,
                        defaultText = defaultText,
                        textOnlyChecked = textOnlyChecked,
                        snackbarInfo = snackbarInfo,
                        onOpen = { snackbarInfo = it }
                    )
                }
            })

            // The callback ignores its argument and flips the stored flag instead.
            Checkbox("text-only", textOnlyChecked) { textOnlyChecked = !textOnlyChecked }

            FadeInOut(visible = snackbarInfo != null) {
                // Receives the stored info, so the close button targets the snackbar opened last.
                snackbarContent(scope, snackbarManager, snackbarInfo)
            }
        }
    }
}

/** Shows a test snackbar with the typed text (or [defaultText]), closing the one shown before. */
private suspend fun openSnackbar(
    snackbarManager: SnackbarManager,
    snackbarText: TextFieldValue,
    defaultText: String,
    textOnlyChecked: Boolean,
    snackbarInfo: SnackbarInfo?,
    onOpen: (SnackbarInfo) -> Unit,
) {
    // Closes the previous snackbar first, so that a second click replaces it instead of stacking
    // another.
    snackbarInfo?.let { snackbarManager.closeSnackbar(it) }
    // Blank input falls back to the default, so an empty field opens a snackbar reading "Snackbar
    // text".
    val info = snackbarManager.test(snackbarText.text.ifEmpty { defaultText }, textOnlyChecked)
    // Handed over before showing, since showSnackbar suspends until the snackbar closes.
    onOpen(info)
    snackbarManager.showSnackbar(info)
}

/** A button that closes the opened snackbar. */
@Composable
private fun snackbarContent(scope: CoroutineScope, snackbarManager: SnackbarManager, snackbarInfo: SnackbarInfo?) =
    Button("Close snackbar") { snackbarInfo?.let { scope.launch { snackbarManager.closeSnackbar(it) } } }
