/*
 * Renders a plugin combobox as a label, an optional icon and a select, with the first validation
 * error shown under them. On each recomposition it reads the values, the selected value and the
 * field modifiers as Compose state. The filter text lives in remembered state, and the shown items
 * are derived from it. Choosing an item writes selectedValue, and that write returns through
 * collectAsState as the new selection.
 */
package com.jetbrains.toolbox.ui.components.gateway.model

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.components.ComboBoxField
import com.jetbrains.toolbox.api.ui.components.FieldModifier
import com.jetbrains.toolbox.api.ui.components.IconComponent
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ValidationError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.geometry.unit

/**
 * A plugin's choice among [values], drawn by the app: the label, then the selected item's icon and a
 * select. Choosing an item writes its value to [selectedValue]. With [filterOptions] the open menu
 * starts with a filter input, and only items whose label contains the typed text are listed.
 */
internal class ComposableComboboxComponent<T>(
    private val selectedItemIcon: IconComponent?,
    private val labelText: LocalizableString,
    private val values: StateFlow<List<ComboBoxField.LabelledValue<T>>>,
    private val selectedValue: MutableStateFlow<T>,
    private val filterOptions: ComboBoxField.FilterOptions?,
    fieldModifiers: List<FieldModifier>,
) : BaseComposableUiComponent() {
    /**
     * The modifiers are fixed at construction. The flow is exposed read-only, and nothing in this
     * class writes it.
     */
    override val modifiers: StateFlow<List<FieldModifier>> = MutableStateFlow(fieldModifiers)

    @Composable
    override fun render(modifier: Modifier) {
        // Labels are localized on every render, so a change of language shows up at the next
        // recomposition.
        val i18n = LocalI18n.current
        val items by values.collectAsState()
        val selected by selectedValue.collectAsState()
        val fieldModifiers by modifiers.collectAsState()
        // The filter starts empty and lasts only while this composable stays in composition. It is
        // not reset when the values change.
        var filter by remember { mutableStateOf(TextFieldValue()) }
        // This filtering is case-insensitive on the localized label. For example, labels "Ubuntu"
        // and "Debian" with the filter "deb" show only Debian. An empty filter shows every item.
        val shown = items.filter { filter.text.isEmpty() || it.label.localize(i18n).contains(filter.text, ignoreCase = true) }

        Column(modifier, verticalArrangement = Arrangement.spacedBy(0.5.unit)) {
            Text(labelText.localize(i18n))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(0.5.unit)) {
                (selectedItemIcon as? ComposableUiComponent)?.render(Modifier)
                // The select is enabled unless a Disabled modifier is present. A filter input is
                // provided only when filterOptions is set, and it uses that option's placeholder.
                Select(
                    items = shown.map { SelectItem(it.label.localize(i18n), it.value) },
                    selectedValue = selected,
                    enabled = fieldModifiers.none { it is FieldModifier.Disabled },
                    filterInput = filterOptions?.let { options ->
                        { Input(filter, onValueChange = { filter = it }, placeholder = options.placeholder.localize(i18n)) }
                    },
                ) { selectedValue.value = it }
            }
            // Only the first LocalizableError among the modifiers is shown. Any further errors are
            // not displayed.
            fieldModifiers.filterIsInstance<FieldModifier.LocalizableError>().firstOrNull()?.let {
                ValidationError(true, it.error.localize(i18n))
            }
        }
    }
}
