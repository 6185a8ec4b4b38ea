package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.frontend.FrontendDialogEntity
import com.jetbrains.toolbox.rhizome.KitchenSinkTodoEntity
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkRhizomeContentEntity

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Input

internal val KitchenSinkRhizomeColumnContent: @Composable ColumnScope.() -> Unit = {
    Row(
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top
    ) {
      Button(
        onClick = changeDatabase {
          FrontendDialogEntity.newDialog(this, KitchenSinkRhizomeContentEntity.getOrCreate())
          Unit
        },
        text = "Show this page in frontend process"
      )
      Button(
        onClick = changeDatabase {
          for (dialog in FrontendDialogEntity.all()) {
            delete(dialog)
          }
          Unit
        },
        text = "Remove all dialogs"
      )
    }
    Row(
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top
    ) {
      // remember keeps the typed text across recompositions; this is UI state only and reaches the
      // database solely through addAction.
      var newItemText by remember { mutableStateOf(TextFieldValue("")) }
      // Adds a todo for non-blank input, then always clears the field
      val addAction = changeDatabase {
        if (newItemText.text.isNotBlank()) {
          KitchenSinkTodoEntity.create(this, newItemText.text)
        }
        newItemText = TextFieldValue("")
      }
      Input(
        value = newItemText,
        onValueChange = { newItemText = it },
        modifier = Modifier.weight(1f),
        keyboardActions = KeyboardActions(
          onDone = { addAction() }
        )
      )
      Button(
        onClick = addAction,
        text = "Add"
      )
      Button(
        onClick = changeDatabase {
          for (todo in KitchenSinkTodoEntity.all()) {
            todo.setDone(this, !todo.done)
          }
          Unit
        },
        text = "Toggle all"
      )
    }
    for (todo in KitchenSinkTodoEntity.all().toList().sortedBy { it.title }) {
      TodoRow(todo)
    }
}
