/*
 * Renders the leftover IDE directory entries as a full-width vertical zebra layout. It hands the
 * tool list, translator, file manager name, view model and a shared confirm-delete state on to
 * zebraItems, which builds the entries inside the layout.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewState

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * The confirm-delete state is passed on as the MutableState object itself, not its current value,
 * so writes made further down recompose whatever reads it.
 */
class LeftoverDirectoriesZebra(private val tools: List<LeftoverIDEDirectoriesViewState.ToolWithInfo>,
                               private val i18n: I18n,
                               private val confirmDeleteState: MutableState<LeftoverIDEDirectoriesViewState.ToolWithInfo?>,
                               private val fileManagerName: String?,
                               private val model: LeftoverIDEDirectoriesViewModel) {

  @Composable
  operator fun invoke(scrollableColumn: ColumnScope) {
    // Entries are spaced 2 units apart, and the layout is stretched to the full available width.
    VerticalZebra(spacing = 2.unit,
        modifier = Modifier.fillMaxWidth()) {
      zebraItems(tools, i18n = i18n, confirmDeleteState = confirmDeleteState,
          fileManagerName = fileManagerName, model = model)
    }
  }
}
