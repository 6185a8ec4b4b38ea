package org.jetbrains.crystal

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Indication
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.platform.images.GenericImageKeys

import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

val DefaultSelectAnchorPadding = 
    @Suppress("NewApi") PaddingValues(0.75.unit, 1.unit, 0.5.unit, 1.unit)

@Composable
fun SelectAnchor(
    expanded: Boolean,
    modifier: Modifier = Modifier,
    padding: PaddingValues = DefaultSelectAnchorPadding,
    content: (@Composable RowScope.() -> Unit)? = null,
) {
    // The chevron asset points right, so 90 degrees turns it down while collapsed and 270 turns it
    // up while expanded. The angle animates on each toggle.
    val iconRotateAngle by animateFloatAsState(
        targetValue = if (expanded) 270F else 90F,
        animationSpec = fastTween()
    )
    // The half-unit gap separates the selected content from the chevron.
    HorizontalZebra(0.5.unit, modifier.padding(padding), Alignment.CenterVertically) {
        // fill = false lets this row shrink to its content and give up space under pressure, so
        // the chevron keeps its 1.5-unit slot instead of being pushed out.
        Row(modifier = Modifier.weight(1F, fill = false)) {
            content?.invoke(this)
        }
        Icon(
            GenericImageKeys.chevronRight,
            null,
            modifier = Modifier
                .size(1.5.unit)
                .rotate(iconRotateAngle),
            tint = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
        )
    }
}

/**
 * Dropdown component which renders an [SelectAnchor] with the selection content provided;
 * the opening menu containing passed items.
 * @param items items to choose between
 * @param selectedValue value of the selected object
 * @param modifier default modifier applied to the whole component
 * @param dropdownModifier default modifier applied for dropdown
 * @param anchorModifier default modifier applied for anchor
 * @param anchorIndication default indication applied for anchor tap
 * @param maxHeight max height of dropdown menu
 * @param expandedState state responsible for anchor and menu toggling
 * @param enabled default enabled state applied for whole dropdown
 * @param filterInput composable to render filter input
 * @param onSelectedChange default callback on the select component value change
 */
@Composable
@Suppress("NestedLambdaShadowedImplicitParameter")
fun <T> Select(
    items: List<ISelectItem<out T>>,
    selectedValue: T,
    modifier: Modifier = Modifier,
    dropdownModifier: Modifier = Modifier,
    anchorModifier: Modifier = Modifier,
    maxHeight: Dp = Dp.Unspecified,
    expandedState: MutableState<Boolean> = remember { mutableStateOf(false) },
    anchorIndication: Indication? = null,
    enabled: Boolean = true,
    filterInput: (@Composable () -> Unit)? = null,
    onSelectedChange: (T) -> Unit,
) {
    val currentItems by rememberUpdatedState(items)
    val currentSelectedValue by rememberUpdatedState(selectedValue)
    // Only SelectItem entries are matched, by equality on value. The first match wins among
    // duplicates. The result is null when nothing matches.
    val selectedItemState = currentItems.filterIsInstance<SelectItem<T?>>()
        .firstOrNull { it.value == currentSelectedValue }
    // Keyed on onSelectedChange so Dropdown gets the same lambda across recompositions. Clicks on
    // items that are not SelectItem never reach onSelectedChange.
    @Suppress("UNCHECKED_CAST")
    val onItemSelected = remember(onSelectedChange) { { item: DropdownItem -> if (item is SelectItem<*>) onSelectedChange(item.value as T) } }

    // Anchor padding applies only when anchorIndication is given. Without one the anchor gets zero
    // padding.
    Dropdown(items, modifier, dropdownModifier,
        maxHeight, onItemClick = onItemSelected,
        enabled = enabled, expandedState = expandedState,
        anchorIndication = anchorIndication, anchor = {
            SelectAnchor(expandedState.value, anchorModifier,
                if (anchorIndication == null) PaddingValues() else DefaultSelectAnchorPadding,
                content = { selectedItemState?.content?.invoke(true) }
            )
        }, filterInput = filterInput)
}
