package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.viewmodel.dialogs.NewParameterDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.SshAddFailureDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.SshEnvironmentAdditionDialogViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit

// The rows of the dialogs DialogHost shows; each dialog stacks its rows in a VerticalZebra.

/** The key that could not be added to the ssh-agent, and the agent's reason. */
internal fun addFailureContent(i18n: I18n, dialog: SshAddFailureDialogViewModel, settingsModel: SettingsViewModel): List<@Composable () -> Unit> = listOf(
  { Text(i18n.tr("Failed to add the key to the ssh-agent"), fontWeight = FontWeight.Bold) },
  { Text(dialog.keyPath, fontStyle = FontStyle.Italic) },
  { SecondaryText(dialog.reason) },
)

/** The host the ssh client does not know yet and the fingerprint of its key. */
internal fun fingerprintHostContent(i18n: I18n, host: String, fingerprint: String): List<@Composable () -> Unit> = listOf(
  { Text(i18n.tr("The authenticity of host {{host}} can't be established.", "host" to host), fontWeight = FontWeight.Bold) },
  { SecondaryText(i18n.tr("Key fingerprint:")) },
  { Text(fingerprint, fontStyle = FontStyle.Italic) },
  { SecondaryText(i18n.tr("Do you want to continue connecting?")) },
)

/** The host, user and port of the SSH environment about to be added. */
internal fun sshEnvironmentContent(dialog: SshEnvironmentAdditionDialogViewModel, i18n: I18n): List<@Composable () -> Unit> = listOfNotNull(
  { Text(i18n.tr("Host: {{host}}", "host" to dialog.host)) },
  dialog.user?.let { user -> @Composable { Text(i18n.tr("User: {{user}}", "user" to user)) } },
  dialog.port?.let { port -> @Composable { Text(i18n.tr("Port: {{port}}", "port" to port.toString())) } },
)

/** The question under the notice that the environment already has a connection from another computer. */
internal fun concurrentAgentContent(i18n: I18n): List<@Composable () -> Unit> = listOf(
  { SecondaryText(i18n.tr("Do you want to continue?")) },
)

/** The question under the notice that the environment's agent has to quit. */
internal fun agentQuitContent(i18n: I18n): List<@Composable () -> Unit> = listOf(
  { SecondaryText(i18n.tr("Do you want to continue?")) },
)

/** Asks for a name and a value; OK answers the pair, Cancel answers null. */
@Composable
internal fun NewParameterDialog(dialog: NewParameterDialogViewModel) {
  val i18n = LocalI18n.current
  var name by remember(dialog) { mutableStateOf(TextFieldValue("")) }
  var value by remember(dialog) { mutableStateOf(TextFieldValue("")) }
  Dialog(
    primaryButton = i18n.tr("OK"),
    onPrimaryAction = { dialog.answer(name.text.trim() to value.text) },
    enabled = name.text.isNotBlank(),
    dismissButton = i18n.tr("Cancel"),
    onDismissAction = { dialog.answer(null) },
    titleContent = { Text(dialog.title, fontWeight = FontWeight.Bold) },
  ) {
    Column(verticalArrangement = Arrangement.spacedBy(1.unit)) {
      Input(name, onValueChange = { name = it }, label = i18n.tr("Name"))
      Input(value, onValueChange = { value = it }, label = i18n.tr("Value"))
    }
  }
}
