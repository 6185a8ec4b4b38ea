package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.rhizome.KitchenSinkTodoEntity
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun KitchenSinkRhizome() {
  VerticalZebra(spacing = 2.dp) {
    // The header lists the todos itself (in title order), so they are not listed here again.
    Item { TodosHeader() }
  }
}

// One stripe of the zebra.
@Composable
private fun ColumnScope.Item(content: @Composable () -> Unit) = Box { content() }

// The header of the todo list: the page's controls (show it in the frontend process, remove the dialogs,
// add a todo, toggle all), with the todos as that column lists them.
@Composable
private fun TodosHeader() = Column(content = KitchenSinkRhizomeColumnContent)

@Composable
@Suppress("LocalizationCheck")
internal fun TodoRow(todo: KitchenSinkTodoEntity) {
  Row {
    // setDone receives changeDatabase's receiver as this.
    Checkbox(todo.title, todo.done, onCheckedChange = changeDatabase { checked -> todo.setDone(this, checked) })
    Text(" [${todo.eid}]")
    Button("X", onClick = changeDatabase { delete(todo) })
  }
}
