/*
 * Shows whichever dialog the dialog manager is currently requesting, choosing a composable by the
 * runtime type of the requested view model. Each branch passes the view model's answer callback to
 * a shared dialog frame (ConfirmationDialog, ErrorDialog or AuthenticationDialog) and fills the
 * body with localized text. The authentication branch also collects the view model's input, prompt
 * and error flows, so the dialog redraws as the ssh exchange moves on, and its prompt goes through
 * localizeSshPrompt. When no request is pending, nothing is drawn.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.LocalDialogManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.dialogs.AgentQuitWithConcurrentConnectionDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.AuthenticationDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.ConcurrentAgentConnectionDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.ConfirmationDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.NewParameterDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.SshAddFailureDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.SshAgentAdditionConfirmationViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.SshEnvironmentAdditionDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.SshFingerprintConfirmationViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.ToolInstallationMayFailDialogViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra
import org.tinylog.kotlin.Logger

@Composable
fun DialogHost(settingsModel: SettingsViewModel) {
  val i18n = LocalI18n.current

  val dialogManager = LocalDialogManager.current
  // Starts as null until the first request arrives, so the first composition takes the null
  // branch; each later emission recomposes and swaps the shown dialog.
  val request by dialogManager.dialogRequests.collectAsState(null)

  // Runs on every recomposition, not once per request, so the same dialog can be logged many
  // times.
  Logger.info("Received dialog: ${request?.javaClass?.name ?: "null"}")

  // Branches are tried in order and the first matching type wins, so ConfirmationDialogViewModel,
  // which is checked last, only gets view models that no earlier branch matched.
  when (val dialog = request) {
    is AuthenticationDialogViewModel -> {

      // Collecting these flows here makes the dialog recompose whenever the view model posts a new
      // input request, prompt or error.
      val currentInputRequest by dialog.inputRequests.collectAsState()

      Logger.info("Current input request: ${currentInputRequest?.javaClass?.name ?: "null"}")

      val dialogBody by dialog.body.collectAsState()
      val error by dialog.error.collectAsState()

      AuthenticationDialog(
        title = i18n.tr("Authenticating to {{environment}}", "environment" to dialog.environmentId),
        body = localizeSshPrompt(dialogBody, i18n),
        primaryButton = i18n.tr("Send"),
        dismissButton = i18n.tr("Cancel"),
        // The view model gives "" for no error; the dialog takes null for that.
        error = error.ifEmpty { null },
        inputRequest = currentInputRequest,
      )
    }

    is SshAddFailureDialogViewModel -> {
      // Keyed on the view model, so the dialog keeps the same callback instance across
      // recompositions and gets a new one only when a different request is shown.
      val answer = remember(dialog) {
        { dialog.answer() }
      }
      ErrorDialog(answer) {
        VerticalZebra(0.75.unit) {
          // Each returned composable lambda is invoked in list order inside the VerticalZebra.
          addFailureContent(i18n, dialog, settingsModel).forEach { it() }
        }
      }
    }

    is SshAgentAdditionConfirmationViewModel -> {
      val answer = remember(dialog) {
        { value: Boolean -> dialog.answer(value) }
      }
      ConfirmationDialog(answer = answer) {
        SecondaryText(
          i18n.tr("Do you want to add following key to the ssh-agent?")
        )
        Spacer(Modifier.height(0.75.unit))
        // The key path is shown in italics between the question and the explanation.
        Text(text = dialog.keyPath, fontStyle = FontStyle.Italic)
        Spacer(Modifier.height(0.75.unit))
        SecondaryText(
          i18n.tr("Adding the key will reduce the amount of passphrase prompts")
        )
      }
    }

    is SshFingerprintConfirmationViewModel -> {
      val answer = remember(dialog) {
        { value: Boolean -> dialog.answer(value) }
      }
      ConfirmationDialog(answer = answer) {
        val fingerprint = dialog.fingerprint
        val host = dialog.host
        // Structured host and fingerprint content needs both values; if either is null, the raw
        // prompt text is shown instead.
        if (fingerprint != null && host != null) {
          VerticalZebra(0.75.unit) {
            fingerprintHostContent(i18n, host, fingerprint).forEach { it() }
          }
        } else {
          Text(text = dialog.prompt)
        }
      }
    }

    is ToolInstallationMayFailDialogViewModel -> {
      val answer = remember(dialog) {
        { value: Boolean -> dialog.answer(value) }
      }
      ConfirmationDialog(
        answer = answer,
      ) {
        Text(
          text = i18n.tr("Tool installation may fail. Do you want to proceed?"),
          fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(1.5.unit))
        Text(text = dialog.reason)
      }
    }

    is SshEnvironmentAdditionDialogViewModel -> {
      val answer = remember(dialog) {
        { value: Boolean -> dialog.answer(value) }
      }
      ConfirmationDialog(
        yesButtonLabel = "Connect",
        noButtonLabel = "Cancel",
        answer = answer,
      ) {
        Text(
          text = i18n.tr("Confirm the SSH connection"),
          fontWeight = FontWeight.Bold,
        )

        Spacer(Modifier.height(1.5.unit))

        VerticalZebra(0.75.unit) {
          // The content lambdas from sshEnvironmentContent are drawn in list order under the bold
          // heading.
          sshEnvironmentContent(dialog, i18n).forEach { it() }
        }
      }
    }

    is ConcurrentAgentConnectionDialogViewModel -> {
      val answer = remember(dialog) {
        { value: Boolean -> dialog.answer(value) }
      }
      ConfirmationDialog(
        yesButtonLabel = "Continue",
        noButtonLabel = "Cancel",
        answer = answer,
      ) {
        Text(
          text = i18n.tr("You are already connected to {{address}} from another computer.", "address" to dialog.address),
        )

        Spacer(Modifier.height(1.5.unit))

        VerticalZebra(0.75.unit) {
          // The address is only in the text above; this list is built from i18n alone.
          concurrentAgentContent(i18n).forEach { it() }
        }
      }
    }

    is AgentQuitWithConcurrentConnectionDialogViewModel -> {
      val answer = remember(dialog) {
        { value: Boolean -> dialog.answer(value) }
      }
      ConfirmationDialog(
        yesButtonLabel = "Continue",
        noButtonLabel = "Cancel",
        answer = answer,
      ) {
        Text(
          text = i18n.tr(
            "You are already connected to this environment from another computer. " +
              "To connect to {{address}}, the existing agent process must quit, " +
              "which will terminate your other connection.",
            "address" to dialog.address,
          )
        )

        Spacer(Modifier.height(1.5.unit))

        VerticalZebra(0.75.unit) {
          // Same layout as the concurrent-connection branch, but the text above warns that the
          // other connection will end.
          agentQuitContent(i18n).forEach { it() }
        }
      }
    }

    is NewParameterDialogViewModel -> NewParameterDialog(dialog)

    is ConfirmationDialogViewModel -> {
      // Unlike the other confirmation branches, the view model's own answer is passed directly,
      // and the title and body also come from the view model.
      ConfirmationDialog(
        yesButtonLabel = dialog.okButtonText,
        noButtonLabel = dialog.cancelButtonText,
        answer = dialog.answer,
        titleContent = {
          Text(text = dialog.title)
        },
        bodyContent = {
          Text(text = dialog.text)
        },
      )
    }

    // With no request, nothing is composed, so any dialog from an earlier request leaves the
    // screen.
    null -> Unit
  }
}

// Replaces the known English parts of ssh prompts with their translations.
private fun localizeSshPrompt(prompt: String?, i18n: I18n): String {
  // Both null and empty prompts yield "", so AuthenticationDialog always gets a non-null body.
  if (prompt.isNullOrEmpty()) return ""
  // Only the first matching phrase is translated. For example, "Enter passphrase for
  // /home/u/.ssh/id_rsa" does not contain "Password", so it reaches the second branch, which swaps
  // only the prefix and keeps the path.
  return when {
    // replace with ignoreCase rewrites every match and inserts the translation as given. For
    // example, "user@host's password:" becomes "user@host's " followed by tr("Password") and then
    // ":", so the original lowercase spelling is lost.
    prompt.contains("Password", ignoreCase = true) ->
      prompt.replace("Password", i18n.tr("Password"), ignoreCase = true)

    prompt.contains("Enter passphrase for", ignoreCase = true) ->
      prompt.replace(
        "Enter passphrase for",
        i18n.trc(
          "Prompt prefix that appears before SSH key filename, followed by key path. Complete message example: 'Enter passphrase for /home/user/.ssh/id_rsa'",
          "Enter passphrase for"
        ),
        ignoreCase = true
      )

    // The context string passed to trc explains to translators that a key path follows this
    // prefix, as in the earlier passphrase branch.
    prompt.contains("Bad passphrase, try again for", ignoreCase = true) ->
      prompt.replace(
        "Bad passphrase, try again for",
        i18n.trc(
          "Error message prefix that appears when user enters wrong SSH key passphrase, followed by key path. Complete message example: 'Bad passphrase, try again for /home/user/.ssh/id_rsa'",
          "Bad passphrase, try again for"
        ),
        ignoreCase = true
      )

    else -> prompt
  }
}
