package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.rhizome.KitchenSinkTodoEntity
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.Input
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

// The todos in title order; read in composition, so the list follows the database.
private val todos: List<KitchenSinkTodoEntity> get() = KitchenSinkTodoEntity.all().sortedBy { it.title }

// One stripe of the zebra.
@Composable
private fun ColumnScope.Item(content: @Composable () -> Unit) = Box { content() }

// The header of the todo list: an input and a button that add a todo.
@Composable
@Suppress("LocalizationCheck")
private fun TodosHeader() {
  var title by remember { mutableStateOf(TextFieldValue("")) }
  val add = changeDatabase { if (title.text.isNotBlank()) KitchenSinkTodoEntity.create(this, title.text); title = TextFieldValue("") }
  Row {
    Input(title, onValueChange = { title = it })
    Button("Add", onClick = add)
  }
}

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
