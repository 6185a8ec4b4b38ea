package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.ui.components.layout.ItemSize
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.Toggle
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import com.jetbrains.toolbox.ui.components.layout.Item as LayoutItem
import org.jetbrains.crystal.Icon as CrystalIcon

// The demo widgets the kitchen sink shows, written from its calls.

/** State of data that is loaded: still loading, loaded, empty, or failed. */
sealed interface DataLoadingState<out T> {
    data object Loading : DataLoadingState<Nothing>
    data class Good<out T>(val content: T) : DataLoadingState<T>
    data class NoData(val message: String) : DataLoadingState<Nothing>
    data class Bad(val message: String, val cause: Throwable? = null) : DataLoadingState<Nothing>
}

/** How healthy the content of a note is. */
object ContentHealth {
    enum class Status { Positive, Neutral, Negative }
}

/** A text field's text, kept across recompositions by whoever holds it. */
class TextFieldState(text: String = "") {
    var value by mutableStateOf(TextFieldValue(text))
}

/** A state whose changes redraw its readers; [value] is bumped to trigger them. */
class DrawableMutableState<T>(initial: T) : MutableState<T> by mutableStateOf(initial)

/** What a file chooser box starts with and whom it tells about the chosen file. */
class FileChooserData(
    val initialValue: String,
    val browseCallback: () -> Unit,
    val fileSelected: (String) -> Unit,
    val pathFromUrl: (String) -> String,
)

/** Items of [DropdownSubmit]: a value that is submitted when picked. */
sealed interface DropdownItem {
    class Submit<T>(
        val value: T,
        val children: List<Submit<T>> = emptyList(),
        val readableName: (T) -> String = { it.toString() },
        val onSubmit: (T) -> Unit,
    ) : DropdownItem
}

/** The title of a section of demos. */
@Composable
internal fun Header(title: String) = Text(title, Modifier.padding(bottom = 1.unit), fontWeight = FontWeight.Bold, style = androidx.compose.material.MaterialTheme.typography.h6)

/** A smaller title above one demo. */
@Composable
internal fun Subtitle(text: String, modifier: Modifier = Modifier) = Text(text, modifier, color = CrystalPalette.General.secondaryText.current)

/** Shakes its content sideways on each click. */
@Composable
internal fun Jostle() {
    val offset = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    Button("Jostle", Modifier.offset(x = offset.value.dp)) {
        scope.launch {
            for (x in listOf(8f, -8f, 5f, -5f, 0f)) offset.animateTo(x, tween(50))
        }
    }
}

/**
 * The snackbar demo of the kitchen sink's row: [KitchenSinkRowContent] (the input above,
 * "Open snackbar" and "text-only" under it; a 280 dp input and the button in one row left the button no room).
 */
@Composable
internal fun RowScope.Notification() = KitchenSinkRowContent()

/** A strip along the bottom of a view, with a status text. */
@Composable
internal fun BottomStrip() {
    Row(
        Modifier.fillMaxWidth().background(CrystalPalette.General.windowBackground.current).padding(0.5.unit),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Bottom strip", Modifier.weight(1f))
        IndeterminateProgress(1.unit)
    }
}

/** Menus that pop up from a link and from a button. */
@Composable
internal fun Popups() {
    HorizontalZebra(1.unit) {
        Menu(listOf(MenuItem("First"), MenuItem("Second"))) { Link("Popup from a link") {} }
        Menu(listOf(MenuItem("Only item"))) { Text("Popup from a button") }
    }
}

/** A number between [lowerBound] and [upperBound] with buttons that step it. */
@Composable
internal fun Counter(index: Int, lowerBound: Int, upperBound: Int, unit: String, onChange: (Int) -> Unit) {
    var value by remember(index) { mutableStateOf(index.coerceIn(lowerBound, upperBound)) }
    HorizontalZebra(0.5.unit, verticalAlignment = Alignment.CenterVertically) {
        Button("-", enabled = value > lowerBound) { value--; onChange(value) }
        Text("$value $unit")
        Button("+", enabled = value < upperBound) { value++; onChange(value) }
    }
}

/** A round progress indicator; [progress] is in percent. */
@Composable
internal fun CircularProgress(size: Dp, showProgress: Boolean, progress: Double) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator((progress / 100).toFloat(), Modifier.size(size * 10), strokeWidth = size)
        if (showProgress) Text(" ${progress.toInt()}%")
    }
}

/** A bar that shows work of unknown length. */
@Composable
internal fun IndeterminateProgress(height: Dp) = LinearProgressIndicator(Modifier.width(20.unit).size(20.unit, height))

/** A path field with a button that browses for a file. */
@Composable
internal fun FileChooserBox(data: FileChooserData) {
    var path by remember { mutableStateOf(TextFieldValue(data.initialValue)) }
    HorizontalZebra(1.unit, verticalAlignment = Alignment.CenterVertically) {
        Input(path, onValueChange = { path = it; data.fileSelected(data.pathFromUrl(it.text)) })
        Button("Browse…", onClick = data.browseCallback)
    }
}

/** A text with a field that chooses another; a change of [resetSearchTrigger] clears the field. */
@Composable
internal fun TextChooserBox(text: String, onChoose: () -> Unit, state: TextFieldState, resetSearchTrigger: DrawableMutableState<Int>) {
    remember(resetSearchTrigger.value) { state.value = TextFieldValue("") }
    HorizontalZebra(1.unit, verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.clickable(onClick = onChoose))
        Input(state.value, onValueChange = { state.value = it })
    }
}

@Composable
private fun ContextMenuEntry(text: String, color: androidx.compose.ui.graphics.Color, requestClose: () -> Unit, onClick: () -> Unit) =
    Text(text, Modifier.clickable { onClick(); requestClose() }.padding(0.5.unit), color = color)

/** A context menu entry for an action that destroys something. */
@Composable
internal fun ContextMenuDestructive(text: String, requestClose: () -> Unit, onClick: () -> Unit) =
    ContextMenuEntry(text, CrystalPalette.Statuses.red.current, requestClose, onClick)

/** A plain context menu entry. */
@Composable
internal fun ContextMenuRegular(text: String, requestClose: () -> Unit, onClick: () -> Unit) =
    ContextMenuEntry(text, CrystalPalette.General.primaryText.current, requestClose, onClick)

/** A context menu entry that shows the id of what it acts on. */
@Composable
internal fun IdentifiableContextMenuRegular(id: String, text: String, requestClose: () -> Unit, onClick: () -> Unit) =
    Row { ContextMenuRegular(text, requestClose, onClick); Text(" #$id", color = CrystalPalette.General.secondaryText.current) }

/** A text field inside a context menu; a protected input hides what is typed. */
@Composable
internal fun ContextMenuTextField(
    defaultValue: String,
    textFontWeight: FontWeight,
    protectedInput: Boolean,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
) {
    var value by remember { mutableStateOf(TextFieldValue(defaultValue)) }
    Input(
        value, onValueChange = { value = it; onValueChange(it.text) }, enabled = enabled,
        textStyle = androidx.compose.material.LocalTextStyle.current.copy(fontWeight = textFontWeight),
        visualTransformation = if (protectedInput) PasswordVisualTransformation() else VisualTransformation.None,
    )
}

/** A list item with a title, an icon and an inset from the left. */
@Composable
internal fun Item(text: String, icon: ImageKey, description: String?, inset: Dp) = LayoutItem(
    ItemSize.M, title = { Text(text) }, modifier = Modifier.padding(start = inset),
    icon = { CrystalIcon(icon, size = it) }, description = description?.let { { Text(it) } },
)

/** An outlined button that fills with [progress] from the left. */
@Composable
internal fun ProgressOutlinedButton(onClick: () -> Unit, progress: Float, content: @Composable () -> Unit) {
    Box(Modifier.border(BorderStroke(1.dp, CrystalPalette.General.border.current)).clickable(onClick = onClick)) {
        Box(Modifier.matchParentSize().wrapContentWidth(Alignment.Start).fillMaxWidth(progress.coerceIn(0f, 1f)).background(CrystalPalette.General.border.current))
        Box(Modifier.padding(horizontal = 1.unit, vertical = 0.5.unit)) { content() }
    }
}

/** A dropdown whose [pinned] item stays on top of [items]; picking one submits it. */
@Composable
internal fun <T> DropdownSubmit(
    pinned: DropdownItem.Submit<T>,
    items: List<DropdownItem.Submit<T>>,
    toString: (T) -> String,
    onSubmit: (T) -> Unit,
) {
    val all = listOf(pinned) + pinned.children + items
    Menu(all.map { item -> MenuItem(toString(item.value)) { item.onSubmit(item.value); onSubmit(item.value) } }) {
        Text(pinned.readableName(pinned.value))
    }
}

/** A dropdown that picks one of [items] for a table cell. */
@Composable
internal fun <T> TableDropdown(items: Sequence<T>, selectedId: T, toString: (T) -> String, onSelect: (T) -> Unit) {
    var selected by remember { mutableStateOf(selectedId) }
    Menu(items.map { MenuItem(toString(it)) { selected = it; onSelect(it) } }.toList()) { Text(toString(selected)) }
}

/** A picker over [items]: it shows the chosen one, or [label] before anything is chosen (a [selected] not among [items] counts as nothing chosen). */
@Composable
internal fun <T> Dropdown(
    items: Iterable<T>,
    selected: T? = null,
    toString: (T) -> String = { it.toString() },
    itemToString: (T) -> String = toString,
    label: (@Composable () -> Unit)? = null,
    onSelect: (T) -> Unit,
) {
    var current by remember { mutableStateOf(selected) }
    Menu(items.map { MenuItem(itemToString(it)) { current = it; onSelect(it) } }) {
        current?.takeIf { it in items }?.let { Text(itemToString(it)) } ?: label?.invoke() ?: Text("Select…")
    }
}

/** A note with a dropdown beside it, framed in the colour of its health. */
@Composable
internal fun SelectableNoteWithDropdown(
    contentHealth: ContentHealth.Status,
    noteContent: @Composable () -> Unit,
    dropdownContent: @Composable () -> Unit,
) {
    val color = when (contentHealth) {
        ContentHealth.Status.Positive -> CrystalPalette.Statuses.green.current
        ContentHealth.Status.Neutral -> CrystalPalette.General.border.current
        ContentHealth.Status.Negative -> CrystalPalette.Statuses.red.current
    }
    Row(Modifier.border(BorderStroke(1.dp, color)).padding(0.5.unit), verticalAlignment = Alignment.CenterVertically) {
        noteContent()
        Box(Modifier.padding(start = 1.unit)) { dropdownContent() }
    }
}

/** Builds a table: its columns, each with a renderer of a row's cell, and its rows. */
class TableBuilder<T> {
    class Column<T>(val title: String) {
        var render: (T) -> String = { it.toString() }
        fun renderer(block: (T) -> String) { render = block }
    }
    internal val columns = mutableListOf<Column<T>>()
    internal var rows: List<T> = emptyList()
    internal var key: (T) -> Any = { it as Any }
    fun column(title: String, block: Column<T>.() -> Unit) { columns += Column<T>(title).apply(block) }
    fun items(items: List<T>, key: (T) -> Any) { rows = items; this.key = key }
}

/** A table built by [block]; the returned composable draws it. */
internal fun <T> Table(hasFooterOutside: Boolean, isLoading: Boolean, block: TableBuilder<T>.() -> Unit): @Composable () -> Unit {
    val table = TableBuilder<T>().apply(block)
    return {
        Column(Modifier.border(BorderStroke(1.dp, CrystalPalette.General.border.current))) {
            Row { table.columns.forEach { Text(it.title, Modifier.width(10.unit).padding(0.5.unit), fontWeight = FontWeight.Bold) } }
            if (isLoading) IndeterminateProgress(0.5.unit)
            else table.rows.forEach { row ->
                androidx.compose.runtime.key(table.key(row)) {
                    Row { table.columns.forEach { Text(it.render(row), Modifier.width(10.unit).padding(0.5.unit)) } }
                }
            }
            if (!hasFooterOutside) Text("${table.rows.size} rows", Modifier.padding(0.5.unit))
        }
        if (hasFooterOutside) Text("${table.rows.size} rows", Modifier.padding(0.5.unit))
    }
}

/** A square button with an outline around its icon. */
@Composable
internal fun OutlinedSquareButton(key: ImageKey, onClick: () -> Unit) =
    IconButton(key, Modifier.border(BorderStroke(1.dp, CrystalPalette.General.border.current)), onClick = onClick)

/** A toggle bound to [state]; changes are handed to [onChange]. */
@Composable
internal fun Switcher(state: MutableStateFlow<Boolean>, onChange: (Boolean) -> Unit) {
    val checked by state.collectAsState()
    Toggle(checked, onCheckedChange = { state.value = it; onChange(it) })
}

/** Asks for a heap dump of a remote IDE: the path where it is written, and the request button. */
@Composable
internal fun HeapDumpRequestForm() {
    var path by remember { mutableStateOf(TextFieldValue("")) }
    var requested by remember { mutableStateOf<String?>(null) }
    Column {
        HorizontalZebra(1.unit, verticalAlignment = Alignment.CenterVertically) {
            Input(path, onValueChange = { path = it }, placeholder = "Heap dump path")
            Button("Request heap dump", enabled = path.text.isNotBlank()) { requested = path.text }
        }
        requested?.let { Text("Heap dump requested to $it") }
    }
}
