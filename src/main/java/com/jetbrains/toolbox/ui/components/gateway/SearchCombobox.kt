/*
 * Renders a searchable single-choice combobox: a bordered row shows the selected item with a
 * chevron, and clicking it opens a dropdown menu holding a search field and every item whose label
 * contains the typed text, ignoring case. Picking an entry passes its value to onChange. The menu
 * then closes through a Closing state, which returns to Closed and clears the filter 200 ms later.
 * ListItemRender draws both the closed row and each menu entry, highlighting the matched parts of
 * the label. FieldRows renders each item's extra rows by field type and recurses into nested
 * RowGroups. A layout callback records the input's width and the space below it, so the menu
 * matches that width and its list height stays capped.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.DropdownMenu
import androidx.compose.material.LocalElevationOverlay
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.api.ui.components.IconField
import com.jetbrains.toolbox.api.ui.components.LabelField
import com.jetbrains.toolbox.api.ui.components.LabelStyleType
import com.jetbrains.toolbox.api.ui.components.LinkField
import com.jetbrains.toolbox.api.ui.components.RowGroup
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.compatibility.toImageData
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.splitTextIncludingSubstrings
import com.jetbrains.toolbox.ui.components.ImageFromData
import com.jetbrains.toolbox.ui.components.gateway.model.ComposableUiComponent
import com.jetbrains.toolbox.ui.views.GatewayUiFormField

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jetbrains.crystal.DropdownElevationOverlay
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalMenuStyle
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Precondition: items must not be empty, because selectedItem falls back to items.first(), which
 * throws on an empty list when no item's value equals value.
 */
@Composable
fun SearchCombobox(
    label: String? = null,
    value: String,
    items: List<SearchComboboxItem>,
    searchLabel: String? = null,
    onChange: (String) -> Unit,
) {

    val windowInfo = LocalWindowInfo.current
    val density = LocalDensity.current
    val dropdownStyle = LocalMenuStyle.current
    val i18n = LocalI18n.current
    // The filter text lives here rather than inside Search so that closeDropdown can clear it and
    // filteredItems can be recomputed from it on each recomposition.
    val filter = remember { mutableStateOf(TextFieldValue("")) }
    // There are three states so that openDropdown, which acts only from Closed, ignores clicks
    // made during the 200 ms closing window. Any state other than Opened already hides the menu.
    val openState = remember { mutableStateOf(OpenState.Closed) }
    val coroutineScope = rememberCoroutineScope()
    // This stays zero until the first layout pass reports the input's size, so the menu width is
    // only correct after the combobox has been laid out once.
    val width = remember { mutableStateOf(0.unit) }
    // Example: with a window container 800 px high, an input bottom at 500 px and a density of 2,
    // this becomes (800 - 500) / 2 = 150 dp of room for the result list.
    val inputBottomToWindowBottomDp = remember { mutableStateOf(0.dp) }

    // An empty filter keeps every item, because contains("") is true for any label.
    val filteredItems = items.filter { it.label.contains(filter.value.text, ignoreCase = true) }
    val selectedItem = items.find { it.value == value } ?: items.first()

    val focusRequester = remember { FocusRequester() }

    // Marks the dropdown as closing and resets it once the close animation has finished
    fun closeDropdown() {
        // Setting Closing at once makes expanded false, so the menu starts hiding immediately. It
        // also blocks openDropdown until the coroutine below finishes.
        openState.value = OpenState.Closing
        coroutineScope.launch {
            // The filter is cleared only after the delay, so the list does not jump back to all
            // items while the menu is still fading out. Each close call launches its own
            // coroutine, and all of them end in the same Closed state.
            delay(200L)
            openState.value = OpenState.Closed
            filter.value = TextFieldValue("")
        }
    }

    fun openDropdown() {
        // This guard makes opening a no-op while the menu is Opened or still Closing.
        if (openState.value == OpenState.Closed) {
            openState.value = OpenState.Opened
        }
    }

    VerticalZebra(
        spacing = 1.unit,
        // Tracks the input width and the space left below it for the dropdown
        modifier = Modifier.onGloballyPositioned(
            remember(windowInfo, density) {
                { layoutCoordinates: LayoutCoordinates ->
                    val inputBottom = layoutCoordinates.boundsInWindow().bottom
                    // Both this height and boundsInWindow are in pixels, so their difference is
                    // converted to dp only once, inside the density scope.
                    val windowHeight = windowInfo.containerSize.height.toFloat()
                    with(density) {
                        inputBottomToWindowBottomDp.value = (windowHeight - inputBottom).toDp()
                        width.value = layoutCoordinates.size.width.toDp()
                    }
                }
            }
        ),
        content = {
            if (label != null) {
                Label(
                    label,
                    modifier = Modifier.padding(horizontal = 1.unit)
                )
            }
            ListItemRender(
                item = selectedItem,
                onItemClick = remember { { _: SearchComboboxItem -> openDropdown() } },
                modifier = Modifier.border(1.dp,
                    color = CrystalPalette.General.separator.current, shape = RoundedCornerShape(1.unit)
                )
            ) {
                // The chevron flips back as soon as closing starts, because only Opened counts as
                // expanded.
                ToggleIcon(openState.value == OpenState.Opened)
            }
        },
    )

    // The dropdown's content color and elevation overlay are provided here, so the menu body uses
    // the menu style instead of the surrounding screen's style.
    WithContentColor(dropdownStyle.contentColor, LocalElevationOverlay provides DropdownElevationOverlay) {
        val isMenuOpened = openState.value == OpenState.Opened
        // Dismissing by clicking outside goes through closeDropdown too, so it gets the same
        // delayed reset of the state and the filter as picking an item.
        DropdownMenu(
            expanded = isMenuOpened,
            onDismissRequest = remember(coroutineScope) { ::closeDropdown },
            modifier = Modifier
                .width(width.value)
                .background(
                    dropdownStyle.backgroundColor.current,
                    RoundedCornerShape(dropdownStyle.cornerRadius),
                )
        ) {
            // The search field sits outside the inner height-capped list, so it stays in place
            // while the results are constrained to the space below the input.
            VerticalZebra(
                spacing = 1.unit,
                content = {
                    Search(
                        label = searchLabel,
                        placeholder = i18n.tr("Start typing to see results"),
                        value = filter.value,
                        onValueChange = {
                            filter.value = it
                        },
                        focusRequester = focusRequester
                    )

                    VerticalZebra(
                        spacing = 1.unit,
                        modifier = Modifier
                            .heightIn(max = inputBottomToWindowBottomDp.value),
                        content = {
                            filteredItems.forEach { item ->
                                ListItemRender(
                                    item = item,
                                    onItemClick = {
                                        it.value?.let(onChange)
                                        closeDropdown()
                                    },
                                    filter = filter.value.text,
                                ) {}
                            }

                            if (filteredItems.isEmpty()) {
                                // This message appears only when the filter excludes every item.
                                // Because an empty filter matches all items, it can show with an
                                // empty filter only if items itself is empty.
                                Text(
                                    i18n.trc("searchResultHeader", "No search results"),
                                    modifier = Modifier
                                        .padding(top = 1.unit)
                                        .align(Alignment.CenterHorizontally),
                                    style = MaterialTheme.typography.body1
                                )
                            }
                        }
                    )
                }
            )
        }
    }
}

/**
 * One renderer serves two roles. The closed row passes a border and a ToggleIcon and leaves filter
 * null. Menu entries pass the current filter text and empty trailing content.
 */
@Composable
private fun ListItemRender(
    item: SearchComboboxItem,
    onItemClick: (SearchComboboxItem) -> Unit,
    filter: String? = null,
    modifier: Modifier = Modifier,
    labelContent: @Composable () -> Unit,
) {
    // Modifier order matters here. The click area wraps the caller's modifier, such as the border,
    // and the padding is applied inside it, so the whole bordered box responds to clicks.
    VerticalZebra(
        spacing = 1.25.unit,
        modifier = Modifier
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = LocalIndication.current,
                onClick = remember(onItemClick, item) { { onItemClick(item) } }
            )
            .then(modifier)
            .padding(1.5.unit)
            .cursor(PointerIcon.Hand),
        content = {
            val annotatedItemLabel = if (!filter.isNullOrBlank()) {
                // The label is rebuilt on each recomposition from the current filter, so the
                // highlights follow the typed text without any stored state.
                buildAnnotatedString {
                    // Each token is compared with the filter ignoring case. Only tokens equal to
                    // it receive the highlight background, and every other token is appended as
                    // plain text.
                    val substrings = item.label.splitTextIncludingSubstrings(filter)
                    substrings.forEachIndexed { index, token ->
                        if (index > 0) {
                            // Soft hyphen - allow a line break, mark as hidden
                            append('\u00AD')
                        }
                        if (token.equals(filter, ignoreCase = true)) {
                            // Each pushStyle is paired with the pop below, so the highlight covers
                            // exactly one token and never leaks into the following text.
                            pushStyle(
                                SpanStyle(background = CrystalPalette.General.searchTextSelection.current)
                            )
                            append(token.breakable())
                            pop()
                        } else {
                            append(token.breakable())
                        }
                    }
                }
            } else {
                // With no filter, or a blank one, nothing is highlighted and the whole label is
                // one unstyled string.
                AnnotatedString(item.label.breakable())
            }

            Row(
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth()
            ) {
                // A weight of 1 gives the label all the space the trailing content does not use,
                // which keeps the chevron pinned to the right edge while long labels wrap.
                Text(
                    text = annotatedItemLabel,
                    modifier = Modifier.weight(1f),
                    style = TextStyle(fontWeight = FontWeight.W700)
                )

                Spacer(Modifier.width(1.unit))

                labelContent()
            }

            if (item.content.isNotEmpty()) {
                VerticalZebra(spacing = 1.25.unit) {
                    // Each content group becomes its own horizontal row of fields, stacked
                    // vertically beneath the label.
                    item.content.forEach { FieldRows(it.fields.toList()) }
                }
            }
        }
    )
}
/**
 * Lays out one row of fields side by side. It observes each field's visibility flow, so a hidden
 * field disappears and a shown one reappears without any rebuilding by the caller.
 */
@Composable
internal fun FieldRows(
    rows: List<RowGroup.RowField>,
) {
    HorizontalZebra(spacing = 1.unit) {
        rows.forEach { f: RowGroup.RowField ->
            val visible by f.field.visibility.collectAsState()
            // This return leaves only the current lambda call, so a hidden field is skipped and
            // the rest of the row still renders.
            if (!visible) return@forEach

            val settings = f.settings
            // A weight of zero or less means the field keeps its natural width. This avoids
            // Modifier.weight, which accepts only positive weights.
            val modifier: Modifier = if (settings.weight <= 0.0f) Modifier else Modifier.weight(settings.weight, settings.fill)

            Row(
                modifier = modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Keying on the field object keeps each field's composition state, including its
                // collected flows, attached to that field when rows change order.
                key(f.field) {
                    // Branch order decides the renderer. A field that implements
                    // ComposableUiComponent draws itself even if it also matches a later type.
                    when (val uiField = f.field) {
                        is ComposableUiComponent -> {
                            uiField.render(Modifier)
                        }
                        is LabelField -> {
                            val text by uiField.textState.collectAsState()
                            val style by uiField.labelStyleState.collectAsState()
                            // The label's style is read as state, so switching between normal and
                            // secondary styles recomposes only this field.
                            when (style) {
                                LabelStyleType.Normal -> Text(
                                    text = text.localize(LocalI18n.current).breakable(),
                                    style = MaterialTheme.typography.body1
                                )
                                LabelStyleType.Secondary -> SecondaryText(
                                    text = text.localize(LocalI18n.current).breakable(),
                                    style = MaterialTheme.typography.body1
                                )
                            }
                        }
                        is LinkField -> {
                            val text by uiField.textState.collectAsState()
                            val url by uiField.urlState.collectAsState()
                            // The link text is localized but the URL is passed unchanged, and the
                            // link is marked external.
                            Link(text.localize(LocalI18n.current), url = url, external = true)
                        }
                        is IconField -> LabelIcon(uiField)
                        is RowGroup -> FieldRows(rows = uiField.fields.toList())
                        else -> GatewayUiFormField(uiField)
                    }
                }
            }
        }
    }
}

/**
 * Draws the icon at a fixed 16 dp. Masked icons are tinted with the secondary text color, and any
 * other type keeps its own colors.
 */
@Deprecated("Deprecated together with `IconField`")
@Composable
private fun LabelIcon(field: IconField) {
    val icon by field.iconState.collectAsState()

    ImageFromData(
        icon.toImageData(),
        modifier = Modifier.size(16.dp),
        colorFilter = if (icon.type == SvgIcon.IconType.Masked) ColorFilter.tint(
            CrystalPalette.General.secondaryText.current,
        ) else null
    )
}

@Composable
private fun ToggleIcon(
    expanded: Boolean,
) {
    // The angle animates between 0 and -180 degrees, so the downward chevron points up while the
    // menu is Opened and turns back when it is not.
    val iconRotateAngle by androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (expanded) -180f else 0f,
        animationSpec = fastTween()
    )

    org.jetbrains.crystal.Icon(
        GenericImageKeys.chevronDown,
        modifier = Modifier.rotate(iconRotateAngle)
    )
}
