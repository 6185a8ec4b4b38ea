/*
 * Builds the list-item building blocks used across the UI. The size-specific wrappers (large,
 * middle and small) pad or box their title, icon and description slots and hand them to
 * ClickableItem. ClickableItem adds a hand cursor and a click guard that ignores repeat clicks,
 * and shows the pre-action only while the item is focused or hovered, before delegating to Item.
 * ItemMenu pairs an anchored Menu with a cursor-positioned dropdown that share one expanded state,
 * and hides the anchor tooltip while the anchored menu is open. ItemTitle places an inline icon
 * under the "titleIcon" key, which getTitleIconContent fills and sizes through Resizer.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.CursorDropdownMenu
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.components.MoreIcon
import kotlin.time.Duration.Companion.milliseconds
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.animations.rememberResettableState
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Passed to rememberResettableState as the reset delay, so for 500 ms after an accepted click
 * every further click on the same item is dropped.
 */
private val PREVENT_DOUBLE_CLICK_TIMEOUT = 500.milliseconds
val DefaultItemVerticalPadding = getUnit(1)
private val DefaultItemHorizontalPadding = APP_HORIZONTAL_PADDING
val DefaultItemContentPadding = PaddingValues(DefaultItemHorizontalPadding, DefaultItemVerticalPadding)
/**
 * Same as DefaultItemContentPadding except the bottom, which is 1.25 units instead of 1.
 */
private val DefaultMiddleItemContentPadding = PaddingValues(DefaultItemHorizontalPadding, DefaultItemVerticalPadding, DefaultItemHorizontalPadding, getUnit(1.25))
/**
 * Gateway variant: 2 units at the start, half a unit at the end, and the default vertical padding
 * top and bottom.
 */
val DefaultGatewayItemContentPadding = PaddingValues(getUnit(2), DefaultItemVerticalPadding, getUnit(0.5), DefaultItemVerticalPadding)
val AvailableToolItemPadding = PaddingValues(getUnit(2), DefaultItemVerticalPadding, getUnit(1), DefaultItemVerticalPadding)
val DefaultGatewayMiddleItemContentPadding = PaddingValues(getUnit(2), DefaultItemVerticalPadding, getUnit(0.5), getUnit(1.25))

// Lays out the first child at a fixed square of the given size.
@Composable
fun Resizer(
    size: Dp,
    content: @Composable () -> Unit,
) {
    // Keyed on size, so the policy object is rebuilt only when the size changes, not on every
    // recomposition.
    val measurePolicy = remember(size) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints
            ): MeasureResult {
                // Incoming constraints are ignored, and the child is forced to exactly size on
                // both axes. For example, 24.dp at density 2 gives a 48×48 px child.
                val childConstraints = Constraints.fixed(size.roundToPx(), size.roundToPx())
                // Only the first child is measured and placed, so any extra children are dropped.
                // An empty content lambda makes first() throw NoSuchElementException.
                val placeable = measurables.first().measure(childConstraints)
                // Reports the same fixed square to the parent whatever it offered, so the result
                // can overflow a smaller slot.
                return layout(childConstraints.maxWidth, childConstraints.maxHeight) {
                    placeable.place(0, 0)
                }
            }
        }
    }

    Layout(
        content = content,
        measurePolicy = measurePolicy,
    )
}


// This part of Item.kt holds the ClickableItem composable: it wraps an item in a
// clickable modifier with a hand cursor, tracks focus and hover to decide whether
// the pre-action is shown, and delegates the rest to Item.
@Composable
fun ClickableItem(
  size: ItemSize,
  title: @Composable RowScope.() -> Unit,
  modifier: Modifier = Modifier,
  onClick: (() -> Unit)? = null,
  contentPadding: PaddingValues = DefaultItemContentPadding,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  indication: Indication? = LocalIndication.current,
  icon: (@Composable (Dp) -> Unit)? = null,
  preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
  action: (@Composable RowScope.() -> Unit)? = null,
  description: (@Composable ColumnScope.() -> Unit)? = null
) {
  // Both states follow the interactions reported to interactionSource, including those from the
  // clickable modifier below, which shares this source.
  val isFocused by interactionSource.collectIsFocusedAsState()
  val isHovered by interactionSource.collectIsHoveredAsState()
  // Set on click and reset after the timeout, so repeated clicks in between are ignored
  val clickedState = rememberResettableState(
    false,
    PREVENT_DOUBLE_CLICK_TIMEOUT
  )

  // When neither focused nor hovered, preAction is replaced by null below, so Item receives no
  // pre-action at all.
  val displayPreAction = isFocused || isHovered

  val clickableModifier = if (onClick != null) {
    // Remembered against clickedState and onClick, so the lambda stays stable across
    // recompositions and is rebuilt only when the handler changes.
    val onClickAction = remember(clickedState, onClick) {
      {
        if (!clickedState.value) {
          // The flag is set before onClick runs, so a click re-entering from inside onClick is
          // already ignored.
          clickedState.value = true
          onClick()
        }
      }
    }
    // The hand cursor and click handling are added only when onClick is non-null. Without a
    // handler the caller's modifier passes through untouched.
    modifier.cursor(
      PointerIcon.Hand
    ).clickable(interactionSource = interactionSource, indication = indication, onClick = onClickAction)

  } else {
    modifier
  }

  // Arguments are positional, so their order must match Item's parameter order.
  Item(size, title, clickableModifier, contentPadding, icon, if (displayPreAction) preAction else null, action, description)
}


// Large-sized clickable item. The icon is centered in a box one unit taller than
// its size, and the description is preceded by a small vertical gap.
@Composable
fun LargeItem(
  title: @Composable RowScope.() -> Unit,
  modifier: Modifier = Modifier,
  onClick: (() -> Unit)? = null,
  contentPadding: PaddingValues = DefaultItemContentPadding,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  indication: Indication? = LocalIndication.current,
  icon: (@Composable (Dp) -> Unit)? = null,
  preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
  action: (@Composable RowScope.() -> Unit)? = null,
  description: (@Composable ColumnScope.() -> Unit)? = null,
) {
  ClickableItem(
    ItemSize.L,
    title,
    modifier,
    onClick,
    contentPadding,
    interactionSource,
    indication,
    icon?.let {
      {
        // The box is one unit taller than the icon and centres it, so the icon sits half a unit
        // below the box top.
        Box(Modifier.requiredSize(it, it + 1.unit), contentAlignment = Alignment.Center) {
          icon(it)
        }
      }
    },
    preAction,
    action,
    description?.let {
      {
        // The gap is inserted only when a description exists, because the whole lambda stays null
        // otherwise.
        Spacer(Modifier.height(0.75.unit))
        it()
      }
    },
  )
}


/**
 * An item with middle alignment.
 */
@Composable
fun MiddleItem(
    title: @Composable RowScope.() -> Unit,
    size: ItemSize? = ItemSize.SM,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = DefaultMiddleItemContentPadding,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    icon: (@Composable (Dp) -> Unit)? = null,
    preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null
) {
    // A null size falls back to SM, the same as the default. Indication is not forwarded, so
    // ClickableItem uses LocalIndication.current.
    ClickableItem(
        size ?: ItemSize.SM,
        {
            // Half a unit of padding above and below the title, with top alignment, keeps the
            // title row level with the icon offset below.
            Row(
                modifier = Modifier.padding(vertical = 0.5.unit),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                title()
            }
        },
        modifier,
        onClick,
        contentPadding,
        interactionSource,
        icon = icon?.let { iconContent ->
            {
                // Pushes the icon down by the same half unit as the title row, so both start on
                // one line.
                Box(Modifier.padding(top = 0.5.unit), contentAlignment = Alignment.TopStart) {
                    iconContent(it)
                }
            }
        },
        preAction = preAction,
        action = action,
        description = description,
    )
}


// Small clickable item; the title is laid out in a row shifted down by half a unit.
@Composable
fun SmallItem(
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    icon: (@Composable ((Dp) -> Unit))? = null,
    preAction: (@Composable (BoxScope.(Dp) -> Unit))? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null,
    contentPadding: PaddingValues? = DefaultItemContentPadding,
) {
    // A null contentPadding falls back to the default padding. The icon is passed through
    // unchanged, unlike in the other wrappers.
    ClickableItem(
        ItemSize.S,
        title = {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
                modifier = Modifier.padding(top = 0.5.unit)
            ) {
                title()
            }
        },
        modifier = modifier,
        onClick = onClick,
        contentPadding = contentPadding ?: DefaultItemContentPadding,
        icon = icon,
        preAction = preAction,
        action = action,
        description = description,
    )
}


// Draws a menu anchored to a tooltip-aware trigger, plus a cursor-positioned dropdown
// shown while the context menu is expanded.
@Composable
fun ItemMenu(
    tooltip: String,
    items: List<MenuItem>,
    modifier: Modifier = Modifier,
    onOpen: () -> Unit = {},
    onClose: () -> Unit = {},
    enabled: Boolean = true,
    contextExpandedState: MutableState<Boolean>,
    anchorIndication: Indication? = rememberDefaultIndication(),
    anchorContent: (@Composable (tooltip: String?) -> Unit)? = null,
) {
    val tooltipEnabled = remember { mutableStateOf(enabled) }
    // Keyed on the callback, so the wrapper hides the tooltip first and then calls the current
    // onOpen.
    val openHandler = remember(onOpen) { { itemMenuHandleOpen(onOpen, tooltipEnabled) } }
    val closeHandler = remember(onClose) { { itemMenuHandleClose(onClose, tooltipEnabled) } }
    Box {
        Menu(
            items = items, modifier = modifier,
            onOpen = openHandler, onClose = closeHandler,
            enabled = enabled && !contextExpandedState.value,
            anchorIndication = anchorIndication
        ) {
            // The tooltip is null when the menu is disabled or while the anchored menu is open.
            // The anchor then renders with no tooltip.
            val finalTooltip = if (enabled && tooltipEnabled.value) {
                tooltip
            } else {
                null
            }
            if (anchorContent == null) {
                MoreIcon(finalTooltip)
            } else {
                anchorContent(finalTooltip)
            }
        }
        // The dropdown appears only when the menu is enabled and contextExpandedState is true.
        // Disabling the menu hides it even if the state stays true.
        val expanded = enabled && contextExpandedState.value
        val dismiss = remember(contextExpandedState) { { contextExpandedState.value = false } }
        CursorDropdownMenu(expanded, dismiss) {
            // This inner Menu is driven by contextExpandedState, has an empty anchor and no
            // indication, and gets the raw onOpen and onClose, so it never changes tooltipEnabled.
            Menu(
                items = items,
                modifier = modifier,
                onOpen = onOpen,
                onClose = onClose,
                expandedState = contextExpandedState,
                anchorIndication = null
            ) {}
        }
    }
}


/**
 * Renders a title with an optional secondary description and an optional inline icon, drawn from
 * the icon map under the "titleIcon" key.
 */
@Composable
fun ItemTitle(
    title: String,
    modifier: Modifier = Modifier,
    description: String? = null,
    displayIcon: Boolean = false,
    iconDescription: String = " ",
    icon: Map<String, InlineTextContent> = emptyMap(),
    titleTextColor: Color = Color.Unspecified
) {
    val str = buildAnnotatedString {
        append(title)
        if (description != null) {
            // Only the description span gets body2 styling, secondary colour and normal weight.
            // For title "Tool" and description "beta", the result is "Tool beta" with only " beta"
            // restyled.
            pushStyle(MaterialTheme.typography.body2.toSpanStyle().copy(color = CrystalPalette.General.secondaryText.current, fontWeight = FontWeight.Normal))
            append(" $description")
            pop()
        }
        if (displayIcon) {
            // Throws IllegalArgumentException for an empty description only when an icon is
            // requested. The default single space passes.
            require(iconDescription.isNotEmpty()) { "iconDescription cannot be empty" }
            // The id must match a key in the icon map, such as the one getTitleIconContent
            // produces. Otherwise the text has no content for this placeholder.
            appendInlineContent(id = "titleIcon", iconDescription)
        }
    }
    // titleTextColor applies to the title, while the description span keeps the colour set by its
    // own style.
    Text(str, modifier, color = titleTextColor, inlineContent = icon)
}

/**
 * This is almost the same as HorizontalItemContentLayout but with rows of items,
 * to be used when the columns width are not fixed.
 * Can also be used in cases where one item that is wide enough could not fit so it was wrapped to a separate row.
 */
@Composable
fun ItemContentFlow(modifier: Modifier = Modifier, content: @Composable FlowRowScope.() -> Unit) {
    // Children sit one unit apart horizontally, and any child that does not fit moves to a new
    // row.
    FlowRow(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(getUnit(1)), content = content)
}


/**
 * Used both as sp for the text placeholder and as dp for the Resizer square.
 */
private val ItemTitleIconSize: Float = 24f

// Inline content for the "titleIcon" key: a spacer followed by the resized icon.
fun getTitleIconContent(
    spacer: Float = 0.75.unit.value,
    icon: @Composable (alternateText: String) -> Unit
) = mapOf<String, InlineTextContent>(
    "titleIcon" to
        InlineTextContent(
            Placeholder(
                width = (spacer + ItemTitleIconSize).sp, height = ItemTitleIconSize.sp,
                placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter
            )
        ) { iconDescription ->
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The leading spacer is the extra width added to the placeholder above: its width
                // is spacer plus 24.
                Spacer(Modifier.width(spacer.dp))
                // Forces the icon to a 24 dp square, whatever size the icon itself asks for. The
                // alternate text from ItemTitle is passed to the icon.
                Resizer(ItemTitleIconSize.dp) {
                    icon(iconDescription)
                }
            }
        }
)

private fun clickableItemIsFocused(isFocused: State<Boolean>): Boolean = isFocused.value

private fun clickableItemIsHovered(isHovered: State<Boolean>): Boolean = isHovered.value

private fun clickableItemClicked(clicked: MutableState<Boolean>): Boolean = clicked.value

private fun setClickableItemClicked(clicked: MutableState<Boolean>, value: Boolean) {
    clicked.value = value
}

// Runs the click handler only once; later clicks are ignored.
private fun clickableItemOnClick(onClick: () -> Unit, clicked: MutableState<Boolean>) {
    if (!clickableItemClicked(clicked)) {
        onClick()
        setClickableItemClicked(clicked, true)
    }
}
private fun itemMenuTooltipEnabled(tooltipEnabled: MutableState<Boolean>) : Boolean = tooltipEnabled.value

/**
 * Only the two menu handlers below call this setter. Its value feeds the tooltip check in
 * ItemMenu.
 */
private fun setItemMenuTooltipEnabled(tooltipEnabled: MutableState<Boolean>, value: Boolean) {
    tooltipEnabled.value = value
}

/**
 * Hides the tooltip before notifying the caller, so the caller's callback already runs with the
 * tooltip off.
 */
private fun itemMenuHandleOpen(onMenuStateOpen: () -> Unit, tooltipEnabled: MutableState<Boolean>) {
    setItemMenuTooltipEnabled(tooltipEnabled, false)

    onMenuStateOpen()
}

/**
 * Restores the tooltip before notifying the caller, so the next recomposition shows it again if
 * the menu is enabled.
 */
private fun itemMenuHandleClose(onMenuStateClose: () -> Unit, tooltipEnabled: MutableState<Boolean>) {
    setItemMenuTooltipEnabled(tooltipEnabled, true)

    onMenuStateClose()
}
