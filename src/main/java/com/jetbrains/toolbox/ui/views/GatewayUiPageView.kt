/*
 * Shows a page a plugin supplies. GatewayUiPageView wraps the content in a titled view.
 * GatewayUiPageContent tells the model when the form enters and leaves composition, draws each
 * field through GatewayUiFormField, then a row of action buttons. The title, fields and actions
 * all come from the page wrapper's state flows, so the page redraws whenever the plugin changes
 * them.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.components.layout.GatewayView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel
import org.jetbrains.crystal.Button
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
  // Keyed on model, showForm runs when the content first composes, and closeForm runs when it
  // leaves or before a new model's showForm.
  DisposableEffect(model) {
    model.showForm()
    onDispose { model.closeForm() }
  }
  val fields by model.pageWrapper.fields.collectAsState()
  val actions by model.pageWrapper.actions.collectAsState()
  val defaultAction by model.pageWrapper.defaultAction.collectAsState()
  Column(verticalArrangement = Arrangement.spacedBy(1.unit)) {
    fields.forEach { GatewayUiFormField(it, Modifier.fillMaxWidth()) }
    // The default action is appended in case it is missing from actions, and distinct drops it if
    // it is already there. Delimiters are skipped, and only the default action is drawn as
    // primary.
    Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) {
      (actions + listOfNotNull(defaultAction)).distinct().filterNot { it.delimiter }.forEach { action ->
        Button(action.text, enabled = action.enabled, primary = action == defaultAction, danger = action.dangerous) { action.run() }
      }
    }
  }
}
