/*
 * Shows a red-bordered dialog for a project whose path is missing. The caller opens it by passing
 * a state and closes it through dismiss; nothing is drawn while state is null. "Remove from list"
 * calls markHidden with the project id and true, then dismiss. Cancel only dismisses.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.foundation.border
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.Dialog
import org.jetbrains.crystal.DialogShape
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun NonExistentProjectDialog(
  state: NonExistentProjectDialogState?,
  markHidden: (ProjectId, Boolean) -> Unit,
  dismiss: () -> Unit,
) {
  if (state == null) return

  val i18n = LocalI18n.current
  // Each callback is remembered on its inputs, so Dialog gets the same lambda across
  // recompositions until markHidden, state or dismiss changes.
  Dialog(
    primaryButton = i18n.tr("Remove from list"),
    onPrimaryAction = remember(markHidden, state, dismiss) {
      { _: EventGenerator ->
        markHidden(state.projectId, true)
        dismiss()
      }
    },
    modifier = Modifier.border(1.5.dp, CrystalPalette.Statuses.red.current, DialogShape()),
    dismissButton = i18n.tr("Cancel"),
    onDismissAction = remember(dismiss) { { _: EventGenerator -> dismiss() } },
    titleContent = { Text(i18n.tr("Project path does not exist")) },
    content = {
      Text(i18n.tr("The path {{path}} does not exist.\nIf it is on a removable or network drive, please ensure the drive is connected.", "path" to state.path))
    },
  )
}
