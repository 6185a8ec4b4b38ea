/*
 * Lists each leftover directory path of one tool as its own full-width row, converting the path
 * with breakable() before display. When a file manager name is known, each row sits inside a
 * tooltip naming that file manager and is drawn by LeftoverDirectoryItemContent with the view
 * model. Otherwise the path appears as plain secondary text.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewState

import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea

class ToolPathsContent(private val toolWithInfo: LeftoverIDEDirectoriesViewState.ToolWithInfo,
                       private val fileManagerName: String?,
                       private val i18n: I18n,
                       private val model: LeftoverIDEDirectoriesViewModel) {

  @Composable
  operator fun invoke(columnScope: ColumnScope) {
    // There is one row per entry in paths, so an empty list renders nothing.
    toolWithInfo.paths.forEach { leftoverDir ->
      val folder = leftoverDir.breakable()
      // Content starts at the left and is top-aligned, so a path that spans several lines lines up
      // at the top of its row.
      Row(Modifier.fillMaxWidth(),
          Arrangement.Start,
          Alignment.Top) {
        // fileManagerName is nullable, and null selects the plain-text branch below.
        if (fileManagerName != null) {
          // The fileManager placeholder is filled from fileManagerName, so a name X yields the
          // translated text "Show in X".
          TooltipArea(i18n.tr("Show in {{fileManager}}",
              "fileManager" to fileManagerName)) {
            // Both the raw path and its breakable form are passed on, together with the model.
            LeftoverDirectoryItemContent(model, leftoverDir, folder)
          }
        }
        else {
          // Without a known file manager the path is shown as plain text
          SecondaryText(folder,
              style = MaterialTheme.typography.body2)
        }
      }
    }
  }
}
