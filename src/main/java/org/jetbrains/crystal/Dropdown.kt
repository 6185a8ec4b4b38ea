/*
 * Builds a dropdown menu in Compose: a clickable anchor that opens a Material DropdownMenu popup
 * listing DropdownItem entries, with separators drawn as dividers and an optional filter input
 * above the list. Dropdown owns the open state through expandedState, which a caller may hoist; an
 * anchor click opens it, and a dismiss request or an item click closes it through one shared close
 * action that also calls onClose. Inside the popup, ScrollableDropdownContent optionally caps the
 * height and adds a scrollbar shown on hover, DropdownContent turns the list into rows, and Item
 * and ItemContent render each row. Colors, paddings and corner radius come from LocalMenuStyle.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalElevationOverlay
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isUnspecified
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.DefaultScrollbarPadding
import org.jetbrains.crystal.layout.VerticalScrollbar
import org.jetbrains.crystal.theme.LocalMenuStyle
import org.jetbrains.crystal.theme.WithContentColor

val dropdownMenuVerticalPadding = 8.dp

val dropdownMenuInset = 48.dp

/**
 * Renders one menu row. The semantics are merged so screen readers treat the row as one button,
 * and accessibleContent, when set, replaces the spoken text of the children.
 */
@Composable
private fun ItemContent(item: DropdownItem, onClick: () -> Unit) {
    val menuStyle = LocalMenuStyle.current
    val semanticsModifier = Modifier.semantics(mergeDescendants = true) {
        role = Role.Button
        if (!item.enabled) {
            disabled()
        }
        item.accessibleContent?.let {
            text = AnnotatedString(it)
        }
    }
    // The test tag is added only when the item has one; otherwise the semantics modifier is used
    // unchanged.
    val testTagModifier = item.testTag?.let { semanticsModifier.testTag(it) } ?: semanticsModifier
    // Remembered so press and hover state survive recomposition and stay tied to this row's
    // clickable and its indication.
    val interactionSource = remember { MutableInteractionSource() }
    // The row reacts to clicks only when it is both enabled and clickable, so a disabled or
    // non-clickable row never reaches onClick.
    val contentModifier = testTagModifier
        .clickable(
            interactionSource = interactionSource,
            indication = rememberDefaultIndication(
                cornerRadius = menuStyle.cornerRadius,
                backgroundColor = if (item.unsafe) menuStyle.unsafeIndicationColor else menuStyle.indicationColor,
            ),
            enabled = item.enabled && item.clickable,
            onClick = onClick
        )
        .fillMaxWidth()
    // Because clickable comes before sizeIn and padding, the hit area and the hover indication
    // cover the padding too. Width is kept between 160dp and 280dp, and the hand cursor appears
    // only for clickable items.
    Row(
            modifier = contentModifier
                .sizeIn(minWidth = 160.dp, minHeight = 4.unit, maxWidth = 280.dp)
                .cursor(
                    pointerIcon = PointerIcon.Hand,
                    enabled = item.clickable
                )
                .padding(LocalMenuStyle.current.itemPaddingValues),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Clickable rows draw at full alpha, read-only rows at 0.74 and all others at 0.5. For
        // example, a row that is not clickable but is read-only gets 0.74.
        val finalAlpha = when {
            item.clickable -> 1f
            item.readOnly -> 0.74f
            else -> 0.5f
        }
        // The inherited content color is kept unless the item is unsafe, in which case the menu's
        // unsafe color overrides it for the row's content.
        CompositionLocalProvider(
            LocalContentAlpha provides finalAlpha,
            LocalTextStyle provides MaterialTheme.typography.body1,
            LocalContentColor provides if (item.unsafe) LocalMenuStyle.current.unsafeContentColor.current else LocalContentColor.current
        ) {
            item.content(false)
        }
    }
}

/**
 * Wraps the row in a tooltip only when the item is enabled and has tooltip text, so disabled items
 * show no tooltip.
 */
@Composable
fun Item(item: DropdownItem, onClick: () -> Unit) {
    if (item.enabled && item.tooltip != null) {
        TooltipArea(text = item.tooltip) {
            ItemContent(item, onClick)
        }
    } else {
        ItemContent(item, onClick)
    }
}

@Composable
private fun SeparatorItem() {
    Divider(
        modifier = Modifier.padding(LocalMenuStyle.current.separatorPadding),
        color = LocalMenuStyle.current.separatorColor.current
    )
}

/**
 * Emits a separator line for each Separator and an Item row for every other entry, in list order.
 */
@Composable
fun DropdownContent(
    items: List<DropdownItem>,
    onItemClick: (DropdownItem) -> Unit
) {
    items.map { item ->
        if (item is Separator) {
            SeparatorItem()
        } else {
            // onItemClick is reached only for clickable items, matching the clickable modifier's
            // own enabled check.
            Item(item) { if (item.clickable) onItemClick(item) }
        }
    }
}

/**
 * With an unspecified maxHeight the content is laid out at its natural height, with no scrolling,
 * scrollbar or hover tracking. With a set maxHeight the height is capped, the column scrolls, and
 * a scrollbar is overlaid while the pointer is over the content.
 */
@Composable
fun ScrollableDropdownContent(
    maxHeight: Dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val scrollState = rememberScrollState()
    val scrollbarAdapter = rememberScrollbarAdapter(scrollState)
    // Toggled by the hover handlers below; the scrollbar reads it to fade in and out.
    var isScrollbarVisible by remember { mutableStateOf(false) }

    // The scrollbar is only shown while the bounded content is hovered
    val layoutModifier = if (!maxHeight.isUnspecified) {
        Modifier
            .requiredHeightIn(max = maxHeight)
            .hoverable(
                onEnter = { isScrollbarVisible = true },
                onExit = { isScrollbarVisible = false }
            )
    } else Modifier

    // Places the content and, when present, the scrollbar over its end edge
    val measurePolicy: MeasurePolicy = remember(maxHeight) {
        // measurables[0] is the Column and measurables[1] the scrollbar, which exists only when
        // maxHeight is set, the same condition used when emitting the content. The policy is
        // remembered per maxHeight so both stay in step.
        MeasurePolicy { measurables, constraints ->
            val placeable0 = measurables[0].measure(constraints)
            val placeable1 = if (!maxHeight.isUnspecified) {
                // The fixed height overrides the scrollbar's own height modifier, so the bar
                // matches the visible content. For example, with a 300dp cap and 200dp of items,
                // both are 200dp tall.
                measurables[1].measure(Constraints.fixedHeight(placeable0.height))
            } else null

            // Only the Column sizes the layout, so the scrollbar overlaps the content instead of
            // widening it.
            layout(placeable0.width, placeable0.height) {
                placeable0.place(0, 0)
                placeable1?.let {
                    // place uses absolute coordinates, so the bar sits at the right edge in either
                    // layout direction, and zIndex 1 draws it above the items.
                    it.place(
                        constraints.maxWidth - it.width,
                        0,
                        zIndex = 1f
                    )
                }
            }
        }
    }

    Layout(
        content = {
            val layoutDirection = LocalLayoutDirection.current
            Column(
                modifier = modifier
                    .fillMaxWidth()
                    .then(
                        if (!maxHeight.isUnspecified) Modifier.verticalScroll(scrollState)
                        else Modifier
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                content()
            }
            if (!maxHeight.isUnspecified) {
                // Its padding is resolved for the current layout direction, and it is drawn at
                // most 0.4 opaque.
                VerticalScrollbar(
                    visible = isScrollbarVisible,
                    scrollbarAdapter = scrollbarAdapter,
                    modifier = Modifier.height(maxHeight),
                    maxAlpha = 0.4f,
                    paddings = PaddingValues(
                        start = DefaultScrollbarPadding.calculateStartPadding(layoutDirection),
                        end = DefaultScrollbarPadding.calculateEndPadding(layoutDirection),
                    )
                )
            }
        },
        modifier = layoutModifier,
        measurePolicy = measurePolicy
    )
}

/**
 * The anchor is a clickable box and the popup is anchored to it with a 1-unit vertical gap. The
 * menu is closed by onDismissRequest or by clicking an item.
 */
@Composable
fun Dropdown(
    items: List<DropdownItem>,
    modifier: Modifier = Modifier,
    dropdownModifier: Modifier = Modifier,
    maxHeight: Dp = Dp.Unspecified,
    onOpen: () -> Unit = {},
    onClose: () -> Unit = {},
    onItemClick: (DropdownItem) -> Unit = {},
    enabled: Boolean = true,
    expandedState: MutableState<Boolean> = remember { mutableStateOf(false) },
    anchorIndication: Indication? = rememberDefaultIndication(),
    filterInput: (@Composable () -> Unit)? = null,
    anchor: @Composable () -> Unit,
) {
    val menuStyle = LocalMenuStyle.current
    val interactionSource = remember { MutableInteractionSource() }
    // Remembered per state and callback so the same lambda is reused across recompositions. It
    // clears the open flag first, then calls onClose, and serves both dismiss requests and item
    // clicks.
    val onClose0 = remember(expandedState, onClose) {
        {
            expandedState.value = false
            onClose()
        }
    }

    // Key events are not consumed here
    val keyModifier = modifier
        .onPreviewKeyEvent { false }
    // The anchor accepts clicks only while the menu is collapsed, so a click opens the menu and
    // calls onOpen; closing an open menu goes through onClose0.
    Box(
        modifier = keyModifier
            .clickable(
                interactionSource = interactionSource,
                indication = anchorIndication,
                enabled = enabled && !expandedState.value,
                role = Role.Button,
                onClick = {
                    expandedState.value = !expandedState.value
                    if (expandedState.value) onOpen() else onClose()
                }
            )
            .cursor(
                pointerIcon = PointerIcon.Hand,
                enabled = enabled,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A disabled dropdown dims its anchor to 0.5 alpha; an enabled one keeps the inherited
            // alpha.
            CompositionLocalProvider(
                LocalContentAlpha provides if (enabled) LocalContentAlpha.current else 0.5f
            ) {
                anchor()
            }
        }
        // Applies the menu content color and the dropdown elevation overlay to everything inside
        // the popup.
        WithContentColor(
            color = menuStyle.contentColor,
            LocalElevationOverlay provides DropdownElevationOverlay
        ) {
            // Note: it uses ElevationOverlay.current
            DropdownMenu(
                expanded = expandedState.value,
                onDismissRequest = onClose0,
                modifier = dropdownModifier.background(
                    color = menuStyle.backgroundColor.current,
                    shape = RoundedCornerShape(menuStyle.cornerRadius),
                ),
                offset = DpOffset(0.dp, 1.unit),
            ) {
                // The filter input and its divider sit outside the scrolling area, so they stay in
                // place while the items scroll.
                filterInput?.let {
                    it()
                    Divider(
                        color = menuStyle.separatorColor.current,
                        modifier = Modifier.padding(menuStyle.separatorPadding),
                    )
                }
                // With the default unspecified maxHeight, the list grows to its full height and
                // never scrolls.
                ScrollableDropdownContent(maxHeight) {
                    // The caller's onItemClick runs before the menu state is cleared and onClose
                    // is called.
                    DropdownContent(items) { item ->
                        onItemClick(item)
                        onClose0()
                    }
                }
            }
        }
    }
}
