package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.rhizome.KitchenSinkTodoEntity
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun KitchenSinkRhizome() {
  VerticalZebra(spacing = 2.dp) {
    Item { TodosHeader() }

    for (t in todos) {
      Item { key(t) { TodoRow(t) } }
    }
  }
}

@Composable
@Suppress("LocalizationCheck")
private fun TodoRow(todo: KitchenSinkTodoEntity) {
  Row {
    // setDone receives changeDatabase's receiver as this.
    Checkbox(todo.title, todo.done, onCheckedChange = changeDatabase { checked -> todo.setDone(this, checked) })
    Text(" [${todo.eid}]")
    Button("X", onClick = changeDatabase { delete(todo) })
  }
}
