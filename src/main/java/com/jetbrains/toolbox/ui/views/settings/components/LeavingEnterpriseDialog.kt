/*
 * Shows a confirmation dialog for leaving the organization. Both buttons pass the event generator
 * to onDismissAction, converted to the statistics enum.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.components.Dialog
import org.jetbrains.crystal.EventGenerator

@Composable
fun LeavingEnterpriseDialog(
  onPrimaryAction: () -> Unit,
  onDismissAction: (FusEnums.UIGenerator) -> Unit
) {
  val i18n = LocalI18n.current

  Dialog(
    primaryButton = i18n.tr("Leave"),
    onPrimaryAction = remember(onPrimaryAction, onDismissAction) {
      { it: EventGenerator ->
        onPrimaryAction()
        // Leave calls onPrimaryAction first and then onDismissAction, so dismissal handling runs
        // for both buttons. The lambda is rebuilt whenever either callback changes.
        onDismissAction(it.toFusUIGenerator())
      }
    },
    dismissButton = i18n.tr("Cancel"),
    onDismissAction = remember(onDismissAction) {
      { it: EventGenerator ->
        onDismissAction(it.toFusUIGenerator())
      }
    }
  ) {
    Text(text = i18n.tr("Are you sure you want to leave the organization?"))
  }
}
