package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.api.ui.components.ActionLinkFieldMutable
import com.jetbrains.toolbox.api.ui.components.CallToActionFieldMutable
import com.jetbrains.toolbox.api.ui.components.CheckboxFieldMutable
import com.jetbrains.toolbox.api.ui.components.FieldModifier
import com.jetbrains.toolbox.api.ui.components.LabelFieldMutable
import com.jetbrains.toolbox.api.ui.components.LinkFieldMutable
import com.jetbrains.toolbox.api.ui.components.RowGroup
import com.jetbrains.toolbox.api.ui.components.SectionFieldMutable
import com.jetbrains.toolbox.api.ui.components.TextFieldMutable
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.api.ui.components.ValidationErrorFieldMutable
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.gateway.model.ComposableUiComponent
import com.jetbrains.toolbox.ui.components.layout.GatewayView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit

/** A page a remote-development plugin shows in place of its provider's screen. */
@Composable
fun GatewayUiPageView(model: GatewayUiPageViewModel) {
  val title by model.pageWrapper.title.collectAsState()
  GatewayView(title = ViewTitle(title)) {
    GatewayUiPageContent(model)
  }
}

/** The page's fields, then its action buttons; the page is told when it is shown and hidden. */
@Composable
internal fun GatewayUiPageContent(model: GatewayUiPageViewModel) {
  DisposableEffect(model) {
    model.showForm()
    onDispose { model.closeForm() }
  }
  val fields by model.pageWrapper.fields.collectAsState()
  val actions by model.pageWrapper.actions.collectAsState()
  val defaultAction by model.pageWrapper.defaultAction.collectAsState()
  Column(verticalArrangement = Arrangement.spacedBy(1.unit)) {
    fields.forEach { UiFieldView(it) }
    Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) {
      (actions + listOfNotNull(defaultAction)).filterNot { it.delimiter }.forEach { action ->
        Button(action.text, enabled = action.enabled, primary = action == defaultAction, danger = action.dangerous) { action.run() }
      }
    }
  }
}

private fun RunnableActionDescription.runChecked() {
  if (isEnabled && validate()) run()
}

@Composable
private fun UiFieldView(field: UiField) {
  val i18n = LocalI18n.current
  val visible by field.visibility.collectAsState()
  val modifiers by field.modifiers.collectAsState()
  if (!visible) return
  val enabled = modifiers.none { it is FieldModifier.Disabled }
  val error = modifiers.filterIsInstance<FieldModifier.LocalizableError>().firstOrNull()?.error?.localize(i18n)
  when (field) {
    is ComposableUiComponent -> field.render(Modifier.fillMaxWidth())
    is LabelFieldMutable -> Text(field.textState.collectAsState().value.localize(i18n))
    is LinkFieldMutable -> Link(field.textState.collectAsState().value.localize(i18n), url = field.urlState.collectAsState().value, enabled = enabled)
    is CheckboxFieldMutable -> {
      val checked by field.checkedState.collectAsState()
      Checkbox(field.labelState.collectAsState().value.localize(i18n), checked, enabled = enabled) { field.checkedState.value = it }
    }
    is TextFieldMutable -> {
      // Typed text goes to the field's content at once; the field's own changes replace the text.
      val content by field.contentState.collectAsState()
      var value by remember { mutableStateOf(TextFieldValue(content)) }
      if (value.text != content) value = TextFieldValue(content)
      Input(
        value,
        Modifier.fillMaxWidth(),
        onValueChange = { value = it; field.contentState.value = it.text },
        enabled = enabled,
        readOnly = field.isReadOnlyState.collectAsState().value,
        label = field.labelState.collectAsState().value.localize(i18n),
        placeholder = field.placeholderState.collectAsState().value?.localize(i18n),
        isError = error != null,
      )
      field.descriptionState.collectAsState().value?.let { SecondaryText(it.localize(i18n)) }
    }
    is ValidationErrorFieldMutable -> SecondaryText(field.textState.collectAsState().value.localize(i18n))
    is ActionLinkFieldMutable -> {
      val action by field.actionState.collectAsState()
      Link(action.label.localize(i18n), enabled = enabled && action.isEnabled) { action.runChecked() }
    }
    is CallToActionFieldMutable -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(1.unit)) {
      val action by field.actionState.collectAsState()
      Text(field.textState.collectAsState().value.localize(i18n), Modifier.weight(1f))
      Button(action.label.localize(i18n), enabled = enabled && action.isEnabled) { action.runChecked() }
    }
    is SectionFieldMutable -> {
      val expanded by field.isExpandedState.collectAsState()
      Link(field.titleState.collectAsState().value) { field.isExpandedState.value = !expanded }
      if (expanded) field.fieldsState.collectAsState().value.forEach { UiFieldView(it) }
    }
    is RowGroup -> Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) {
      field.fields.forEach { Column(if (it.settings.weight > 0f) Modifier.weight(it.settings.weight) else Modifier) { UiFieldView(it.field) } }
    }
  }
  error?.let { SecondaryText(it) }
}
