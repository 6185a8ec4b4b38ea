/*
 * Provides a Compose combobox: a text input whose typed text filters a list of ComboboxItem
 * suggestions shown in a dropdown under the field. Combobox holds the open and closing state. It
 * routes key presses, pointer presses and text edits to open or close the list, and keeps an
 * AutocompleteProvider's filter in step with the text. ListAutocomplete draws the non-focusable
 * dropdown, while AutocompleteItem, AutocompleteGroup and AutocompleteDivider render single rows.
 * Closing goes through closeAutocomplete, whose callback runs only after a 75 ms delay, so
 * selection effects such as onInput happen after the list has been hidden.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.LocalElevationOverlay
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties

import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.splitTextIncludingSubstrings

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jetbrains.crystal.DropdownElevationOverlay
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.defaultIconContainerSize
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalMenuStyle
import org.jetbrains.crystal.theme.WithContentColor

/**
 * The field shows only the value passed in, so the caller must pass each onInput result back as
 * value. New item lists from the caller reach the provider through the items effect, which also
 * opens or closes the list depending on whether the new items give suggestions.
 */
@Composable
fun Combobox(
    value: TextFieldValue,
    items: List<ComboboxItem>,
    modifier: Modifier = Modifier,
    label: String? = null,
    isError: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    onInput: (TextFieldValue) -> Unit,
) {
    val windowInfo = LocalWindowInfo.current
    val density = LocalDensity.current
    // isClosing stays true for the close delay after isAutocompleteExpanded has dropped to false,
    // so the two flags mark three phases: open, closing and closed.
    var isAutocompleteExpanded by remember { mutableStateOf(false) }
    var isClosing by remember { mutableStateOf(false) }
    val currentValue by rememberUpdatedState(value)
    // Created once for this Combobox with the first items and text; later item lists reach it only
    // through updateItems in the effect below.
    val autocompleteProvider = remember { AutocompleteProvider(items, currentValue.text) }
    // Runs on first composition and whenever items changes. The list opens here only when the
    // field has text, so items that arrive for an empty field leave the list closed until the user
    // presses Down or clicks.
    LaunchedEffect(items) {
        autocompleteProvider.updateItems(items)
        if (isAutocompleteExpanded && !autocompleteProvider.any) {
            isAutocompleteExpanded = false
        } else if (!isAutocompleteExpanded && autocompleteProvider.any && currentValue.text.length > 0) {
            isAutocompleteExpanded = true
        }
    }
    val suggestions by autocompleteProvider.suggestions.collectAsState()
    // Keyed on the suggestions and the expanded flag, so the highlight goes back to the first
    // selectable entry whenever the filtered list changes or the dropdown opens or closes.
    var selectedItemIndex by remember(suggestions, isAutocompleteExpanded) {
        mutableStateOf(
            suggestions.firstSelectableIndex
        )
    }
    // Measured from the input's position in the window; these two values give the dropdown its
    // width and its maximum height.
    var inputWidthDp by remember {
        mutableStateOf(0.getUnit())
    }
    var inputBottomToWindowBottomDp by remember {
        mutableStateOf(0.dp)
    }
    val inputFocusRequester = remember { FocusRequester() }

    val coroutineScope = rememberCoroutineScope()

    // Does nothing while the provider reports no suggestions, so this path never shows an empty
    // dropdown.
    fun openAutocomplete() {
        if (autocompleteProvider.any) {
            isAutocompleteExpanded = true
        }
    }

    // There are three outcomes. During a running close the call returns at once and its callback
    // is discarded, not queued. When the list is already closed the callback runs at once.
    // Otherwise the list is hidden and the callback runs after 75 ms, so a callback passed in 40
    // ms into a close never runs.
    fun closeAutocomplete(onAnimationEnd: (() -> Unit)? = null) {
        if (isClosing) {
            // wait for animation to finish
            return
        } else if (!isAutocompleteExpanded) {
            onAnimationEnd?.invoke()
            return
        }

        isClosing = true
        isAutocompleteExpanded = false

        // stay in closing state until the animation is done
        coroutineScope.launch {
            delay(75L)
            onAnimationEnd?.invoke()
            isClosing = false
        }
    }

    // The dropdown's maximum height is the window height minus the input's bottom edge, converted
    // to dp. For a window 900 px tall, an input ending at 700 px and density 2, the list may be
    // 100 dp tall. The width uses the same conversion, so the dropdown matches the field.
    Input(
        value = value,
        modifier = modifier
            .focusRequester(inputFocusRequester)
            .onGloballyPositioned { coordinates ->
                inputBottomToWindowBottomDp = with(density) {
                    (windowInfo.containerSize.height - coordinates.boundsInWindow().bottom).toDp()
                }
                inputWidthDp = with(density) { coordinates.size.width.toDp() }
            }
            .onPreviewKeyEvent { keyEvent ->
                if (!keyEvent.isKeyDownEvent()) {
                    // Key releases and any press held with Meta, Ctrl, Alt or Shift are left
                    // unconsumed, so combinations such as Shift+Tab keep their default handling.
                    return@onPreviewKeyEvent false
                }

                // While the list is open, Enter, Tab, Escape and the arrow keys are consumed here
                // before the text field gets them, so the arrows move the highlight and not the
                // caret.
                if (isAutocompleteExpanded) {
                    when (keyEvent.key) {
                        // The chosen item's effect runs in the close callback. A Value replaces
                        // the text and puts the caret at its end: "build" gives TextRange(5). The
                        // key is consumed even when the highlighted index holds neither a Value
                        // nor an Action.
                        Key.Enter, Key.Tab -> {
                            val selectedItem = suggestions.getSelectableItem(selectedItemIndex)
                            if (selectedItem is ComboboxItem.Value) {
                                closeAutocomplete {
                                    autocompleteProvider.applyFilter(selectedItem.text)
                                    onInput(
                                        TextFieldValue(
                                            selectedItem.text,
                                            TextRange(selectedItem.text.length)
                                        )
                                    )
                                }
                            } else if (selectedItem is ComboboxItem.Action) {
                                closeAutocomplete {
                                    selectedItem.onClick()
                                }
                            }

                            true
                        }

                        Key.Escape -> {
                            closeAutocomplete()
                            true
                        }

                        Key.DirectionDown -> {
                            selectedItemIndex = suggestions.getNextSelectableIndex(selectedItemIndex)
                            true
                        }

                        Key.DirectionUp -> {
                            selectedItemIndex = suggestions.getPreviousSelectableIndex(selectedItemIndex)
                            true
                        }

                        else -> {
                            false
                        }
                    }
                } else {
                    // When the list is closed, only Down is taken, to open it; every other key
                    // goes to the field.
                    if (keyEvent.key == Key.DirectionDown) {
                        openAutocomplete()
                        true
                    } else {
                        false
                    }
                }
            }
            .onPointerEvent(PointerEventType.Press, PointerEventPass.Initial) { _ ->
                if (!isClosing) {
                    // Uses the Initial pass, so the press is seen before inner content handles it.
                    // Presses during the close delay don't reopen the list that is being hidden.
                    openAutocomplete()
                }
            }
            .testTag("ComboboxInput"),
        onValueChange = {
            when {
                // Clearing the field always hides the list, then resets the filter to the empty
                // text after the delay.
                it.text.isEmpty() -> {
                    closeAutocomplete {
                        autocompleteProvider.applyFilter(it.text)
                    }
                }

                // The new text is first tested with getSuggestions. applyFilter runs at once only
                // when that result has entries. With no matches it runs after the close delay, so
                // the closing list keeps its old entries. A change that keeps the same text, such
                // as moving the caret, leaves the filter and the list alone. onInput is called in
                // every case.
                it.text != value.text -> {
                    // value changed
                    if (autocompleteProvider.getSuggestions(it.text).any) {
                        autocompleteProvider.applyFilter(it.text)
                        openAutocomplete()
                    } else {
                        closeAutocomplete {
                            autocompleteProvider.applyFilter(it.text)
                        }
                    }
                }
            }

            onInput(it)
        },
        isError = isError,
        label = label,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        trailingContent = {
            AutocompleteToggle(
                expanded = isAutocompleteExpanded,
                enabled = suggestions.any,
                modifier = Modifier.offset(y = 2.5.dp)
            )
        },
    )

    // The dropdown gets the raw text for highlighting and the selection index computed above.
    // Deleting the only remaining entry closes the list first and runs onDelete after the delay.
    ListAutocomplete(
        items = suggestions.list,
        filter = value.text,
        selectedItemIndex = selectedItemIndex,
        expanded = isAutocompleteExpanded,
        width = inputWidthDp,
        maxHeight = inputBottomToWindowBottomDp,
        onDismissRequest = {
            closeAutocomplete()
        },
        onItemDelete = {
            if (suggestions.list.size == 1) {
                // close autocomplete before removing the last value
                closeAutocomplete { it.onDelete?.invoke() }
            } else {
                it.onDelete?.invoke()
            }
        },
        onItemClick = {
            closeAutocomplete {
                when (it) {
                    is ComboboxItem.Value -> {
                        autocompleteProvider.applyFilter(it.text)
                        onInput(
                            TextFieldValue(
                                it.text,
                                TextRange(it.text.length)
                            )
                        )
                        // Gives keyboard focus back to the field after an item click, so typing
                        // and the arrow keys go on working there.
                        inputFocusRequester.requestFocus()
                    }

                    is ComboboxItem.Action -> {
                        it.onClick()
                    }
                    else -> Unit
                }
            }
        }
    )
}

/**
 * Row padding for selectable entries. AutocompleteGroupPadding below differs only in its larger
 * top and bottom insets, 0.75 units instead of 0.5.
 */
private val AutocompleteValuePadding = PaddingValues(
    start = 1.5.getUnit(),
    top = 0.5.getUnit(),
    end = 0.5.getUnit(),
    bottom = 0.5.getUnit()
)
private val AutocompleteGroupPadding = PaddingValues(
    start = 1.5.getUnit(),
    top = 0.75.getUnit(),
    end = 0.5.getUnit(),
    bottom = 0.75.getUnit()
)

/**
 * Wraps the material DropdownMenu in the menu style's colors and elevation overlay. The popup is
 * built with focusable = false, so keyboard focus stays in the input and its preview key handler
 * keeps getting Enter, Tab and the arrow keys. The width follows the input. The items and
 * maxHeight go to ListAutocompleteContent, which is built anew on each recomposition and invoked
 * as the menu body.
 */
@Composable
private fun ListAutocomplete(
    items: List<ComboboxItem>,
    filter: String,
    selectedItemIndex: Int,
    expanded: Boolean,
    width: Dp,
    maxHeight: Dp,
    onDismissRequest: () -> Unit,
    onItemDelete: (item: ComboboxItem.Value) -> Unit,
    onItemClick: (ComboboxItem) -> Unit,
) {
    val menuStyle = LocalMenuStyle.current
    val menuContentColor = menuStyle.contentColor

    WithContentColor(
        menuContentColor,
        LocalElevationOverlay provides DropdownElevationOverlay
    ) {
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = onDismissRequest,
            modifier = Modifier
                .background(
                    color = menuStyle.backgroundColor.current,
                    shape = RoundedCornerShape(menuStyle.cornerRadius)
                )
                .width(width),
            properties = PopupProperties(
                focusable = false,
            )
        ) {
            with(ListAutocompleteContent(
                items = items,
                maxHeight = maxHeight,
                menuStyle = menuStyle,
                selectedItemIndex = selectedItemIndex,
                filter = filter,
                onItemClick = onItemClick,
                onItemDelete = onItemDelete
            )) { invoke() }
        }
    }
}

/**
 * Header row: the text may shrink, since its weight has fill set to false, but never grows past
 * its own width. The icon button beside it appears only when both icon and onClick are given.
 */
@Composable
internal fun AutocompleteGroup(
    text: String,
    icon: DataUrl?,
    onClick: (() -> Unit)?,
) {
    HorizontalZebra(
        spacing = 0.25.getUnit(),
        modifier = Modifier.padding(AutocompleteGroupPadding),
    ) {
        SecondaryText(
            text = text,
            modifier = Modifier
                .alignByBaseline()
                .weight(1f, fill = false)
        )

        if (icon != null && onClick != null) {
            alignedByBaseline {
                AutocompleteGroupIcon(icon.value, onClick)()
            }
        }
    }
}

/**
 * Separator line drawn with the menu style's separator color and padding.
 */
@Composable
internal fun AutocompleteDivider() {
    val menuStyle = LocalMenuStyle.current
    androidx.compose.material.Divider(
        color = menuStyle.separatorColor.current,
        modifier = Modifier.padding(menuStyle.separatorPadding)
    )
}

/**
 * One selectable row: the text with filter matches highlighted, an optional delete button shown on
 * hover, and a press indication plus focus driven by isSelected, so a keyboard highlight looks
 * like a pressed row.
 */
@Composable
internal fun AutocompleteItem(
    text: String,
    filter: String,
    modifier: Modifier = Modifier,
    columnModifier: Modifier = Modifier,
    isSelected: Boolean = false,
    onDelete: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    val i18n = LocalI18n.current
    val menuStyle = LocalMenuStyle.current
    val focusRequester = remember { FocusRequester() }
    val interactionSource = remember { MutableInteractionSource() }
    val indication = rememberDefaultIndication(
        cornerRadius = menuStyle.cornerRadius,
        backgroundColor = menuStyle.indicationColor
    )
    // Remembered once, so the Cancel sent on deselection refers to the same Press object sent on
    // selection; interaction collectors match a Cancel to its Press by identity.
    val pressInteraction = remember { PressInteraction.Press(Offset.Zero) }
    val isHovered by interactionSource.collectIsHoveredAsState()

    Column(
        modifier = columnModifier
            .focusRequester(focusRequester)
            .clickable(
                interactionSource = interactionSource,
                indication = indication,
                onClick = onClick
            )
            .fillMaxWidth()
            .padding(AutocompleteValuePadding)
    ) {
        Row(
            modifier = modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(1.getUnit()),
        ) {
            // With an empty filter the whole text is shown as is. Otherwise each fragment equal to
            // the filter, ignoring case, gets the search background. If "MyHost" split by the
            // filter "host" gives "My" and "Host", only "Host" is highlighted.
            val annotatedString = if (filter.isEmpty()) {
                AnnotatedString(
                    text = text.breakable()
                )
            } else {
                buildAnnotatedString {
                    val fragments = text.splitTextIncludingSubstrings(filter)
                    fragments.forEachIndexed { index, fragment ->
                        if (index > 0) {
                            // A soft hyphen between fragments lets a line break at a match
                            // boundary and shows nothing unless the line does break there.
                            append('\u00AD')
                        }

                        if (fragment.equals(filter, true)) {
                            pushStyle(
                                style = SpanStyle(
                                    background = CrystalPalette.General.searchTextSelection.current,
                                )
                            )
                            append(fragment.breakable())
                            pop()
                        } else {
                            append(fragment.breakable())
                        }
                    }
                }
            }

            Text(
                text = annotatedString,
                modifier = modifier
                    .padding(vertical = 0.5.getUnit())
                    .weight(1f)
                    .alignByBaseline()
            )

            // The fixed-size box keeps room for the delete button, so the text width doesn't
            // change when the button appears on hover.
            Box(
                modifier = Modifier
                    .size(defaultIconContainerSize)
                    .alignByBaseline(),
                contentAlignment = Alignment.TopStart
            ) {
                // A plus icon turned 45 degrees serves as the delete cross.
                if (onDelete != null && isHovered) {
                    IconButton(
                        key = GenericImageKeys.add,
                        imageModifier = Modifier.rotate(45f),
                        contentDescription = i18n.tr("Delete"),
                        tint = CrystalPalette.General.secondaryText.current,
                        onClick = onDelete
                    )
                }
            }
        }
    }

    // After a 1 ms delay, selection sends the remembered Press and deselection sends its Cancel.
    // Focus is requested only when tryEmit succeeds and the row is selected.
    LaunchedEffect(isSelected) {
        delay(1)
        val interaction = if (isSelected) pressInteraction else PressInteraction.Cancel(pressInteraction)
        if (interactionSource.tryEmit(interaction) && isSelected) {
            focusRequester.requestFocus()
        }
    }
}

/**
 * Works only as an indicator: its click does nothing and it can't take focus, so Tab skips it. It
 * turns to -180 degrees while the list is open and is disabled when there are no suggestions.
 */
@Composable
private fun AutocompleteToggle(
    expanded: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val iconRotateAngle by animateFloatAsState(
        targetValue = if (expanded) -180f else 0f,
        animationSpec = fastTween()
    )

    IconButton(
        key = GenericImageKeys.chevronDown,
        modifier = modifier.focusProperties { canFocus = false },
        imageModifier = Modifier.rotate(iconRotateAngle),
        enabled = enabled,
        onClick = {}
    )
}

/**
 * True only for a key press with no Meta, Ctrl, Alt or Shift held; releases and modified presses
 * return false.
 */
private fun KeyEvent.isKeyDownEvent(): Boolean {
    return type == KeyEventType.KeyDown
            && !isMetaPressed
            && !isCtrlPressed
            && !isAltPressed
            && !isShiftPressed
}
