/*
 * Builds a kitchen-sink screen of sample UI components, grouped into tabs inside one titled view.
 * KitchenSink puts six fixed tabs first, then one tab per KitchenSinkTabEntity, and TabSwitch
 * shows the tab whose index is held in local Compose state. Each fixed tab lays its samples out
 * through Component rows inside a VerticalZebra, except the icon tab, which has its own layout.
 * Most samples pass empty callbacks and only show how a component looks. The notification,
 * tray-icon, Station and IDE Services controls do act: they call KitchenSinkViewModel or
 * TrayIconManager, or write into the view model's state flows. IconExplorer keeps its tint and
 * zoom state locally and applies both to every icon it draws.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density

import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.fileType.images.FileTypeImageKeys
import com.jetbrains.toolbox.platform.fileType.images.allKeys
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.images.allKeys
import com.jetbrains.toolbox.platform.images.internal.JetBrainsImageKeys
import com.jetbrains.toolbox.platform.images.internal.ThirdPartyImageKeys
import com.jetbrains.toolbox.platform.images.internal.allKeys
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.LocalEntityRendererHelper
import com.jetbrains.toolbox.ui.components.TabSwitch
import com.jetbrains.toolbox.ui.components.layout.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkTabEntity
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel

import kotlinx.coroutines.flow.update

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.DefaultTooltipMaxWidth
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

import kotlin.time.Duration.Companion.seconds

/**
 * Wraps the whole screen in a View whose title goes through notr, and returns that View call's
 * result as this function's value.
 */
@Composable
fun KitchenSink(viewmodel: KitchenSinkViewModel, trayIconManager: TrayIconManager) = View(ViewTitle(notr("Kitchen Sink"))) {
    // Starts on the first tab, index 0. The state is remembered across recompositions and changes
    // only through the TabSwitch callback below.
    var selectedTabIndex by remember { mutableStateOf(0) }
    // Not wrapped in remember, so all() runs again on every recomposition of this body. The
    // entities it returns become tabs placed after the fixed ones.
    val tabsFromRhizome = KitchenSinkTabEntity.all()
    // The six fixed tabs always hold indices 0 to 5, so dynamic tabs start at index 6. Every tab
    // sets scrollable to false and uses empty PaddingValues, so each content lambda lays itself
    // out.
    val tabs = listOf(
        TabSwitchItemTitleImpl(
            title = "Toolbox App",
            scrollable = false,
            contentPadding = PaddingValues(),
            content = @Composable { ToolboxAppComponents(viewmodel, trayIconManager) }
        ),
        TabSwitchItemTitleImpl(
            title = "Gateway",
            scrollable = false,
            contentPadding = PaddingValues(),
            content = @Composable { GatewayComponents() }
        ),
        TabSwitchItemTitleImpl(
            title = "Station",
            scrollable = false,
            contentPadding = PaddingValues(),
            content = @Composable { StationComponents(viewmodel) }
        ),
        TabSwitchItemTitleImpl(
            title = "IDE Services",
            scrollable = false,
            contentPadding = PaddingValues(),
            content = @Composable { IdeServicesComponents(viewmodel) }
        ),
        TabSwitchItemTitleImpl(
            title = "Utils",
            scrollable = false,
            contentPadding = PaddingValues(),
            content = @Composable { UtilsComponents() }
        ),
        TabSwitchItemTitleImpl(
            title = "Icons",
            scrollable = false,
            contentPadding = PaddingValues(),
            content = @Composable { IconExplorer() }
        ),
    ) + tabsFromRhizome.map { entity ->
        TabSwitchItemTitleImpl(
            title = entity.name,
            scrollable = false,
            contentPadding = PaddingValues(),
            content = @Composable { LocalEntityRendererHelper.current.renderDynamic(entity.content) }
        )
    }
    // TabSwitch passes the new index and a second value, which is ignored. Storing the index in
    // state makes the next recomposition show that tab.
    TabSwitch(tabs, selectedTabIndex = selectedTabIndex, onSelectionChanged = { index, _ -> selectedTabIndex = index })
}

// A full-width row hosting one demo in the zebra lists
@Composable
private fun Component(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) =
    Row(modifier.fillMaxWidth(), content = content)

/**
 * Shows every key of four image packs as an icon inside wrapping rows, with a tint toggle and zoom
 * buttons above them. The opt-in is needed for FlowRow.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun IconExplorer() {
    // Has no remember keys, so the four key lists are collected once while IconExplorer stays in
    // the composition and are then reused, in the order listed.
    val packs = remember {
        listOf(
            "Generic icons" to GenericImageKeys.allKeys(),
            "JB icons" to JetBrainsImageKeys.allKeys(),
            "Third party icons" to ThirdPartyImageKeys.allKeys(),
            "File type icons" to FileTypeImageKeys.allKeys(),
        )
    }
    // Tinting starts off.
    var tint by remember { mutableStateOf(false) }
    Checkbox("Tint", tint) { tint = it }
    // With tint on, icons take the current content color at the current content alpha. With it
    // off, Color.Unspecified is passed through to Icon.
    val tintColor = if (tint) LocalContentColor.current.copy(alpha = LocalContentAlpha.current) else Color.Unspecified
    // A scale factor where 1F is shown as 100%.
    var zoom by remember { mutableStateOf(1F) }
    HorizontalZebra(0.75.unit) {
        // toInt truncates the product toward zero before the percent sign is added.
        Text("Zoom ${(zoom * 100).toInt()}%", Modifier.alignByBaseline())
        // No upper bound, so each press adds 0.2F: 1F, then 1.2F, then 1.4F.
        Button("+", Modifier.alignByBaseline()) { zoom += 0.2F }
        // The floor of 0.2F keeps zoom above zero, so the scaled density below stays positive.
        // From 0.3F, one press gives 0.1F, which coerceAtLeast raises to 0.2F.
        Button("-", Modifier.alignByBaseline()) { zoom = (zoom - 0.2F).coerceAtLeast(0.2F) }
    }
    // One titled section per pack, in the order the packs were listed.
    for ((text, keys) in packs) {
        Column {
            Text(text, Modifier.padding(top = 1.5.unit, bottom = 0.75.unit))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(1.unit),
                verticalArrangement = Arrangement.spacedBy(1.unit),
            ) {
                keys.forEach {
                    // The tooltip text is the key's toString passed through breakable('.'), and
                    // its width is capped at DefaultTooltipMaxWidth.
                    TooltipArea(it.toString().breakable('.'), maxWidth = DefaultTooltipMaxWidth) {
                        // scale the icon by overriding the density
                        CompositionLocalProvider(LocalDensity provides Density(LocalDensity.current.density * zoom)) {
                            // The size and containerSize are given in units and laid out under the
                            // density provided just above. For example, at zoom 1.4F that density
                            // is 1.4 times the surrounding one.
                            Icon(it, size = 3.unit, tint = tintColor, containerSize = 4.unit)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Stacks the Toolbox App samples 3.unit apart. Only the notification dropdown, the Send button and
 * the Randomize button reach the view model or the tray manager; the other callbacks are empty.
 */
@Composable
private fun ToolboxAppComponents(viewmodel: KitchenSinkViewModel, trayIconManager: TrayIconManager) =
    VerticalZebra(3.unit) {
        Component { Jostle() }
        Component { Notification() }
        Component { BottomStrip() }
        Component { Popups() }
        // size sets the box to 1.unit, and aspectRatio(1F) keeps it square.
        Component { Box(Modifier.background(Color.Red).size(1.unit).aspectRatio(1F)) {} }
        // Starts the counter at 5 within bounds 1 to 10. The callback is empty, so nothing here
        // stores a changed value.
        Component { Counter(index = 5, lowerBound = 1, upperBound = 10, unit = "item") {} }
        Component { CircularProgress(0.3.unit, showProgress = true, progress = 30.0) }
        Component { IndeterminateProgress(1.unit) }
        Component { Checkbox("Checkbox", true) {} }
        Component {
            // All callbacks are no-ops, and pathFromUrl ignores its input and always returns the
            // same fixed path.
            FileChooserBox(
                FileChooserData(
                    initialValue = "C:/temp/text.txt",
                    browseCallback = {},
                    fileSelected = {},
                    pathFromUrl = { "C:/temp/text.txt" },
                )
            )
        }
        Component {
            // The TextFieldState and the DrawableMutableState are built inside this lambda, so
            // each recomposition of the lambda creates new instances.
            TextChooserBox(
                "Stuff!",
                {},
                state = TextFieldState(text = "Other stuff!"),
                resetSearchTrigger = DrawableMutableState(0),
            )
        }
        Component {
            Text(text = "Text chooser item!", fontWeight = FontWeight.Bold)
        }
        Component {
            ContextMenuDestructive(text = "Clear settings", requestClose = {}, onClick = {},)
        }
        Component {
            ContextMenuRegular(text = "Clear settings", requestClose = {}, onClick = {},)
        }
        Component {
            IdentifiableContextMenuRegular("34522", text = "some.ID", requestClose = {}, onClick = {},)
        }
        Component {
            Row {
                Text("A ")
                ContextMenuTextField(
                    defaultValue = "default text field value",
                    textFontWeight = FontWeight.ExtraBold,
                    protectedInput = false,
                    enabled = true,
                ) {}
                Text("A ")
            }
        }
        // first() requires the generic pack to be non-empty, because it throws on an empty list.
        Component { Item("Item", GenericImageKeys.allKeys().first(), null, inset = 2.unit) }
        Component {
            // The flag only switches the button label; nothing here feeds it into the animation.
            var indeterminateProgress by remember { mutableStateOf(false) }
            val infiniteTransition = rememberInfiniteTransition()
            // Loops from 0 to 1 over 1000 ms at a linear rate, then jumps back to 0. For example,
            // at 250 ms into a cycle the value is 0.25.
            val progress by infiniteTransition.animateFloat(
                initialValue = 0F,
                targetValue = 1F,
                animationSpec = infiniteRepeatable(
                    animation = tween(1000, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart
                )
            )
            // Receives the animated progress on every frame, whatever the flag holds; a click only
            // flips the flag.
            ProgressOutlinedButton(
                onClick = { indeterminateProgress = !indeterminateProgress },
                progress = progress,
            ) {
                Text(
                    when (indeterminateProgress) {
                        true -> "Stop indeterminate progress"
                        false -> "Start indeterminate progress"
                    }
                )
            }
        }
        Component {
            // The pinned entry has one child submit item, the list of other items is empty, and
            // String::toString turns each value into its label.
            DropdownSubmit(
                DropdownItem.Submit(
                    "Pinned submit",
                    listOf(
                        DropdownItem.Submit(
                            "Pinned submit item",
                            onSubmit = {}
                        ),
                    ),
                    readableName = String::toString,
                    onSubmit = {}
                ),
                listOf<DropdownItem.Submit<String>>(),
                String::toString
            ) {}
        }
        Component {
            // selectedId must match one of the sequence values to mark that row; here it is "The
            // one".
            TableDropdown(
                sequenceOf("The one", "The other", "The third thing"),
                selectedId = "The one",
                toString = String::toString,
            ) {}
        }
        Component {
            val options = listOf("Option 1", "Option 2")
            // -1 stands for no choice yet. The dropdown writes the chosen index, and options[it]
            // turns an index into its label.
            var selectedOption by remember { mutableStateOf(-1) }

            SelectableNoteWithDropdown(
                contentHealth = ContentHealth.Status.Positive,
                noteContent = {
                    Text("Spicy noodles", Modifier)
                },
                dropdownContent = {
                    Dropdown(options.indices, selected = selectedOption, toString = { options[it] }) {
                        selectedOption = it
                    }
                }
            )
        }
        Component {
            // Inside this block the name Item refers to this local class. The Item composable used
            // above is not visible here.
            data class Item(val text: String, val value: Int)
            val items =
                listOf(Item("first", 0), Item("second", 1), Item("third", 1), Item("fourth", 1))
            // The Table builder produces a value that the trailing () invokes, and that call
            // renders the table in this row.
            Table<Item>(hasFooterOutside = true, isLoading = false) {
                column("Text") {
                    renderer {
                        it.text
                    }
                }
                column("Value") {
                    renderer {
                        it.value.toString()
                    }
                }

                /**
                 * Supplies the four rows along with Item::text. The texts are all distinct, while
                 * the value 1 appears three times.
                 */
                items(items, Item::text)
            }()
        }
        // Like the Item sample above, this depends on the generic pack having at least one key.
        Component { OutlinedSquareButton(GenericImageKeys.allKeys().first(), onClick = {}) }
        Component { Text("Text") }
        Component { Text("Bold text", fontWeight = FontWeight.Bold) }
        Component { Button("Button") {} }
        Component { Checkbox("Unchecked checkbox", false) {} }
        Component { TooltipArea("Tooltip") { Text("Hover me") } }
        Component {
            HorizontalZebra(1.unit) {
                Text("One")
                Text("Two")
                Text("Three")
            }
        }
        Component { Icon(GenericImageKeys.allKeys().first(), size = 3.unit) }
        Component { Box(Modifier.background(Color.Blue).size(1.unit).aspectRatio(1F)) {} }
        // Same component as the earlier sample, this time with showProgress false and a progress
        // of 0.0.
        Component { CircularProgress(0.3.unit, showProgress = false, progress = 0.0) }
        Component { Counter(index = 0, lowerBound = 0, upperBound = 3, unit = "step") {} }
        Component { ContextMenuRegular(text = "Open", requestClose = {}, onClick = {},) }
        Component { ContextMenuDestructive(text = "Delete", requestClose = {}, onClick = {},) }
        Component {
            TableDropdown(
                sequenceOf("First", "Second"),
                selectedId = "First",
                toString = String::toString,
            ) {}
        }
        Component { IndeterminateProgress(2.unit) }
        Component {
            Text("Notification", Modifier.padding(end = 0.75.unit))
            // Each choice is first stored in notificationStatus, and only then is sendNotification
            // called.
            Dropdown(
                listOf(
                    DataLoadingState.Loading,
                    DataLoadingState.Good(content = "Good data"),
                    DataLoadingState.NoData("No data"),
                ),
                itemToString = { it.toString() }
            ) {
                viewmodel.notificationStatus = it
                viewmodel.sendNotification()
            }
        }
        Component { Text("Text with padding", Modifier.padding(end = 0.75.unit)) }
        Component { Checkbox("Checked checkbox", true) {} }
        Component {
            Text("Send notification", Modifier.padding(end = 0.75.unit))
            // Calls sendNotification without touching notificationStatus.
            Button("Send") { viewmodel.sendNotification() }
        }
        Component {
            Text("Generate random tray icon", Modifier.padding(end = 0.75.unit))
            // Every press asks TrayIconManager for a random tray icon; there is no local state.
            Button("Randomize") { trayIconManager.setRandomTrayIcon() }
        }
    }

@Composable
private fun GatewayComponents() =
    VerticalZebra(3.unit) {
        Component {
            HeapDumpRequestForm()
        }
    }

/**
 * Station controls, spaced 2.unit apart, that write straight into the view model's state flows.
 */
@Composable
private fun StationComponents(viewmodel: KitchenSinkViewModel) =
    VerticalZebra(2.unit) {
        Component {
            // Each option pairs a display label with a loading state, and itemToString shows only
            // the label. The destructuring lambda ignores the label and puts the state into
            // dataLoadingState. The Bad option also carries an exception as its cause.
            Dropdown(
                listOf(
                    "DataLoadingState.Loading" to DataLoadingState.Loading,
                    "DataLoadingState.Good" to DataLoadingState.Good(content = "Good data"),
                    "DataLoadingState.NoData" to DataLoadingState.NoData("No data"),
                    "DataLoadingState.Bad" to DataLoadingState.Bad(
                        message = "Bad data",
                        cause = IllegalStateException("Some details")
                    )
                ),
                itemToString = { it.first },
                label = { Text("Show strips of Kotlin/JVM") },
            ) { (_, dataLoadingState) -> viewmodel.dataLoadingState.update { dataLoadingState } }
        }
        Component {
            Text("Show Kotlin/JVM strips", Modifier.padding(end = 0.75.unit))
            // Toggling this also sets showStripsButton to the same value, so both flows change
            // together when the switch is used.
            Switcher(viewmodel.showKotlinJvm) { checked ->
                viewmodel.showKotlinJvm.update { checked }
                viewmodel.showStripsButton.update { checked }
            }
        }
        Component {
            Text("Show Kotlin/JS strips", Modifier.padding(end = 0.75.unit))
            Switcher(viewmodel.showKotlinJs) { checked -> viewmodel.showKotlinJs.update { checked } }
        }
        Component {
            Text("Enable strip item selection", Modifier.padding(end = 0.75.unit))
            Switcher(viewmodel.enableItemSelector) { checked -> viewmodel.enableItemSelector.update { checked } }
        }
        Component {
            Text("Enable strip animation", Modifier.padding(end = 0.75.unit))
            // Writes .value directly instead of going through update; either way the flow receives
            // the switch's new value.
            Switcher(viewmodel.enableStatusAnimation) { viewmodel.enableStatusAnimation.value = it }
        }
        Component {
            Text("Duration of success animation", Modifier.padding(end = 0.75.unit))
            // Each label is paired with a Duration, and choosing one stores its Duration, 2 or 5
            // seconds, in successAnimationDuration.
            Dropdown(
                listOf(
                    "Success animation duration of 2 seconds" to 2.seconds,
                    "Success animation duration of 5 seconds" to 5.seconds
                ),
                itemToString = { pair -> pair.first }
            ) { durationInfo -> viewmodel.successAnimationDuration.value = durationInfo.second }
        }
    }

/**
 * IDE Services controls, set side by side within one Component row.
 */
@Composable
private fun IdeServicesComponents(viewmodel: KitchenSinkViewModel) =
    VerticalZebra(2.unit) {
        Component {
            // The label reads useNamespace.value at composition time. A click negates the stored
            // value through update.
            Button(
                if (viewmodel.useNamespace.value) "Restore to use default namespace" else "Use namespace",
                modifier = Modifier,
                enabled = true,
                onClick = { viewmodel.useNamespace.update { it.not() } }
            )

            // separate the two buttons a bit
            Spacer(Modifier.width(1.unit))

            // Calls pauseResume on the view model and keeps no state of its own.
            Button(
                "Toggle pause",
                modifier = Modifier,
                enabled = true,
                onClick = { viewmodel.pauseResume() }
            )
        }
    }

@Composable
private fun UtilsComponents() =
    VerticalZebra(3.unit) {
        // Shows a long dotted name after passing it through breakable('.'), the same call the icon
        // tooltips use.
        Component {
            Text("com.jetbrains.toolbox.ui.views.KitchenSink".breakable('.'))
        }
    }
