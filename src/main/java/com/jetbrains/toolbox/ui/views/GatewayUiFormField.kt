/*
 * Draws the fields a plugin describes as UiField objects using the app's own controls.
 * GatewayUiFormField collects each field's visibility and modifiers and picks a control by the
 * field's concrete type. It hands text inputs to FormTextField and rich comboboxes to
 * FormRichComboBox, and calls itself again for a section's children. Each control reads its values
 * through collectAsState, so changes the plugin makes redraw it, and it writes user edits straight
 * back into the same flows. FieldError is the shared red line used both for validator results and
 * for error modifiers.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.api.ui.components.AccountDropdownField
import com.jetbrains.toolbox.api.ui.components.ActionLinkFieldMutable
import com.jetbrains.toolbox.api.ui.components.AutocompleteTextFieldMutable
import com.jetbrains.toolbox.api.ui.components.CallToActionFieldMutable
import com.jetbrains.toolbox.api.ui.components.CheckboxFieldMutable
import com.jetbrains.toolbox.api.ui.components.FieldModifier
import com.jetbrains.toolbox.api.ui.components.IconField
import com.jetbrains.toolbox.api.ui.components.LabelField
import com.jetbrains.toolbox.api.ui.components.LinkField
import com.jetbrains.toolbox.api.ui.components.RichComboBoxFieldMutableV2
import com.jetbrains.toolbox.api.ui.components.RowGroup
import com.jetbrains.toolbox.api.ui.components.SectionFieldMutable
import com.jetbrains.toolbox.api.ui.components.TextFieldMutable
import com.jetbrains.toolbox.api.ui.components.TextType
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.api.ui.components.ValidationErrorFieldMutable
import com.jetbrains.toolbox.api.ui.components.ValidationResult
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.gateway.AccountDropdown
import com.jetbrains.toolbox.ui.components.gateway.Combobox
import com.jetbrains.toolbox.ui.components.gateway.ComboboxItem
import com.jetbrains.toolbox.ui.components.gateway.FieldRows
import com.jetbrains.toolbox.ui.components.gateway.SearchCombobox
import com.jetbrains.toolbox.ui.components.gateway.SearchComboboxItem
import com.jetbrains.toolbox.ui.components.gateway.model.ComposableUiComponent
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Draws one field of a plugin's page with the app's controls. Hidden fields draw nothing; a
 * [FieldModifier.Disabled] greys the control out and a [FieldModifier.LocalizableError] is shown
 * under it. Edits go straight into the field's state flows, where the plugin reads them.
 */
@Composable
internal fun GatewayUiFormField(field: UiField, modifier: Modifier = Modifier) {
    // The flow is collected before the early return, so a hidden field stays subscribed and is
    // drawn again as soon as visibility turns true. While hidden it emits nothing, not even the
    // empty Column.
    val visible by field.visibility.collectAsState()
    if (!visible) return
    val fieldModifiers by field.modifiers.collectAsState()
    // Any Disabled entry in the list turns the control off, and an empty list leaves it enabled.
    val enabled = fieldModifiers.none { it is FieldModifier.Disabled }
    val i18n = LocalI18n.current
    Column(modifier) {
        // The first matching branch wins, so a field that also matches a later type is drawn by
        // the earlier branch. Types not listed fall to else and draw no control, but a
        // LocalizableError modifier is still shown for them below.
        when (field) {
            is ComposableUiComponent, is LabelField, is LinkField, is IconField, is RowGroup -> FieldRows(listOf(RowGroup.RowField(field)))
            is TextFieldMutable -> FormTextField(field, enabled)
            is CheckboxFieldMutable -> {
                val checked by field.checkedState.collectAsState()
                val label by field.labelState.collectAsState()
                // The box has no local state: ticking writes checkedState, and the new mark
                // appears when the collected flow recomposes.
                Checkbox(label.localize(i18n), checked, enabled = enabled) { field.checkedState.value = it }
            }
            is ValidationErrorFieldMutable -> {
                val text by field.textState.collectAsState()
                FieldError(text.localize(i18n))
            }
            is ActionLinkFieldMutable -> {
                val action by field.actionState.collectAsState()
                // The link is active only when the field carries no Disabled modifier and the
                // action reports isEnabled. A click runs the action only if validate() returns
                // true.
                Link(action.label.localize(i18n), enabled = enabled && action.isEnabled) { if (action.validate()) action.run() }
            }
            is CallToActionFieldMutable -> {
                val text by field.textState.collectAsState()
                val action by field.actionState.collectAsState()
                // The label takes weight 1f, so it fills the spare width and pushes the button to
                // the row's end.
                HorizontalZebra(1.unit, verticalAlignment = Alignment.CenterVertically) {
                    Label(text.localize(i18n), Modifier.weight(1f))
                    // The same gating as the link applies here, and isDangerous switches the
                    // button to its danger style.
                    Button(action.label.localize(i18n), enabled = enabled && action.isEnabled, danger = action.isDangerous) {
                        if (action.validate()) action.run()
                    }
                }
            }
            is SectionFieldMutable -> {
                val title by field.titleState.collectAsState()
                val expanded by field.isExpandedState.collectAsState()
                val fields by field.fieldsState.collectAsState()
                // A header click writes the negation of the collected expanded value back to
                // isExpandedState. Each child is drawn by a recursive call, so sections can nest
                // inside sections.
                CollapsibleSection({ Label(title) }, title, expanded = expanded, onHeaderClick = { field.isExpandedState.value = !expanded }) {
                    fields.forEach { GatewayUiFormField(it) }
                }
            }
            is RichComboBoxFieldMutableV2<*> -> FormRichComboBox(field)
            is AutocompleteTextFieldMutable -> {
                val label by field.labelState.collectAsState()
                val values by field.valuesState.collectAsState()
                val validator by field.validatorState.collectAsState()
                val content by field.contentState.collectAsState()
                // Holding a TextFieldValue keeps the cursor and selection across recompositions.
                // Keying on field gives a different field a fresh value.
                val text = remember(field) { mutableStateOf(TextFieldValue(content)) }
                // If the plugin sets contentState to text other than what is shown, the input is
                // replaced with it.
                if (text.value.text != content) text.value = TextFieldValue(content)
                // Each distinct non-null group becomes one header item. For example, values a(g1),
                // b(no group), c(g1) give items Group g1, a, c, b, because groupBy keeps keys in
                // first-seen order and the null group gets no header.
                val groups = values.mapNotNull { it.group }.distinct().associateWith { ComboboxItem.Group(it.name.localize(i18n), null) }
                val items = values.groupBy { it.group }.flatMap { (group, groupValues) ->
                    listOfNotNull(group?.let { groups[it] }) + groupValues.map { ComboboxItem.Value(it.value, group?.let { g -> groups[g] }, it.onDelete) }
                }
                // The validator runs on the shown text at every recomposition. Only an Invalid
                // result counts as an error, and a null validator means no error.
                val error = validator?.invoke(text.value.text) as? ValidationResult.Invalid
                Combobox(text.value, items, Modifier.fillMaxWidth(), label = label.localize(i18n), isError = error != null) {
                    // Both the local value and contentState get the new text, so the reset check
                    // above finds them equal and leaves the cursor alone.
                    text.value = it
                    field.contentState.value = it.text
                }
                error?.let { FieldError(it.errorMessage.localize(i18n)) }
            }
            is AccountDropdownField -> AccountDropdown(field.labelText.localize(i18n), field.onLogout)
            else -> Unit
        }
        // Only the first LocalizableError is shown, under whatever the branch above drew.
        fieldModifiers.filterIsInstance<FieldModifier.LocalizableError>().firstOrNull()?.let {
            FieldError(it.error.localize(i18n))
        }
    }
}

/** A text input; an Integer field takes digits only, and the validator's message shows under it. */
@Composable
private fun FormTextField(field: TextFieldMutable, enabled: Boolean) {
    val i18n = LocalI18n.current
    val label by field.labelState.collectAsState()
    val content by field.contentState.collectAsState()
    val textType by field.textTypeState.collectAsState()
    val readOnly by field.isReadOnlyState.collectAsState()
    val placeholder by field.placeholderState.collectAsState()
    val description by field.descriptionState.collectAsState()
    val validator by field.validatorState.collectAsState()
    // The local value carries the cursor and selection, while contentState carries only the string
    // the plugin sees.
    val value = remember { mutableStateOf(TextFieldValue(content)) }
    // The plugin may set the content itself; then the input shows the new text.
    if (value.value.text != content) value.value = TextFieldValue(content)
    // Validation reads contentState, not the local value; the two agree after every accepted edit.
    val error = validator?.invoke(content) as? ValidationResult.Invalid
    VerticalZebra(0.5.unit) {
        Input(
            value = value.value,
            onValueChange = {
                if (textType != TextType.Integer || it.text.all(Char::isDigit)) {
                    // This runs only for accepted edits. For an Integer field, typing "12a" is
                    // dropped and the input keeps "12". An emptied input passes, because all() is
                    // true on an empty string.
                    value.value = it
                    field.contentState.value = it.text
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            readOnly = readOnly,
            label = label.localize(i18n),
            placeholder = placeholder?.localize(i18n),
            isError = error != null,
        )
        // The description, when set, comes first under the input, with the validator's error after
        // it.
        description?.let { SecondaryText(it.localize(i18n)) }
        error?.let { FieldError(it.errorMessage.localize(i18n)) }
    }
}

/**
 * A choice among values that carry rows of extra information: drawn as a searchable combobox. The
 * values are told apart by their position, so any value type works.
 */
@Composable
private fun <T> FormRichComboBox(field: RichComboBoxFieldMutableV2<T>) {
    val i18n = LocalI18n.current
    val label by field.labelState.collectAsState()
    val values by field.valuesState.collectAsState()
    val selected by field.selectedValueState.collectAsState()
    val filterPlaceholder by field.filterPlaceholderState.collectAsState()
    // With no values, only the label is shown and there is no picker.
    if (values.isEmpty()) {
        Label(label.localize(i18n))
        return
    }
    // Each item's key is its index as a string, and the shown value is the index of the first
    // entry whose extra equals the selected value; with extras x and y and y selected, the key is
    // "1". Picking parses the key back to an index and writes that entry's extra to
    // selectedValueState.
    SearchCombobox(
        label = label.localize(i18n),
        value = values.indexOfFirst { it.extra == selected }.toString(),
        items = values.mapIndexed { index, value -> SearchComboboxItem(value.label.localize(i18n), index.toString(), value.additionalInfo) },
        searchLabel = filterPlaceholder?.localize(i18n),
    ) { field.selectedValueState.value = values[it.toInt()].extra }
}

/** A field's error: the error icon and the message, in the status red. */
@Composable
private fun FieldError(message: String) {
    val red = CrystalPalette.Statuses.red.current
    HorizontalZebra(0.5.unit, verticalAlignment = Alignment.CenterVertically) {
        Icon(GenericImageKeys.error, tint = red)
        Text(message, color = red)
    }
}
