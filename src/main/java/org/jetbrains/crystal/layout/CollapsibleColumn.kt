package org.jetbrains.crystal.layout

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import kotlinx.coroutines.launch
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * This composable creates a column with a header and collapsible content.
 *
 * @param titleContent Slot for the header title.
 * @param accessibleContent Accessible description of the header.
 * @param modifier Modifier to be applied to the layout of the root group.
 * @param enabled Whether this column is enabled or disabled.
 * @param expanded Whether this column expanded or not.
 * @param onHeaderClick Function to be executed when header is clicked, should be controlling the [expanded] state.
 * @param headerPadding Padding of the header.
 * @param titleContentColor Color of the header title.
 * @param titleContentStyle Text appearance of the header title.
 * @param accordionSwitchModifier Modifier to be applied to the accordion switch.
 * @param customContent Slot for drawing customization of the collapsible column.
 * @param onAnimationStart Function to be executed on animation start.
 * @param onAnimationEnd Function to be executed on animation end.
 * @param collapsedContent Content to be shown when column is collapsed.
 * @param expandedContent Content to be shown when column is expanded.
 */
@Composable
fun CollapsibleColumn(
    titleContent: @Composable RowScope.() -> Unit,
    accessibleContent: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    expanded: Boolean = true,
    onHeaderClick: (() -> Unit)? = {},
    headerPadding: PaddingValues? =
        if (enabled) DefaultColumnHeaderPadding
        else NonClickableColumnHeaderPadding,
    titleContentColor: Color = CrystalPalette.General.secondaryText.current,
    titleContentStyle: TextStyle? = MaterialTheme.typography.body1,
    accordionSwitchModifier: Modifier = Modifier,
    customContent: (@Composable RowScope.() -> Unit)? = null,
    onAnimationStart: ((Boolean) -> Unit)? = null,
    onAnimationEnd: ((Boolean) -> Unit)? = null,
    collapsedContent: (@Composable () -> Unit)? = null,
    expandedContent:
        @Composable
        CollapsibleColumnScope.() -> Unit,
) {
    // Wrapped in updated state so the scope object, created only once, still reads the latest rect
    // after recomposition.
    val parentScrollableRect by rememberUpdatedState(LocalVerticalScrollableRect.current)
    // Not a State, so writing it from onGloballyPositioned does not trigger recomposition.
    var layoutCoordinates: LayoutCoordinates? = remember { null }
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    val coroutineScope = rememberCoroutineScope()

    // Remembered without keys, so expanded content always receives the same scope object for the
    // life of this composition.
    val collapsibleColumnScope = remember {
        object : CollapsibleColumnScope {
            override fun bringContentIntoView() {
                // Before the first layout pass there are no coordinates yet, so nothing scrolls.
                val coordinates = layoutCoordinates ?: return
                // Without a scrollable parent rect there is nothing to compare against, so nothing
                // scrolls.
                val parentRect = parentScrollableRect ?: return
                // Scroll only when the content reaches below the visible part of the parent
                if (coordinates.boundsInRoot().bottom > parentRect.bottom) {
                    // bringIntoView suspends, so it runs in the composition's scope and is
                    // cancelled if this column leaves composition.
                    coroutineScope.launch { bringIntoViewRequester.bringIntoView() }
                }
            }
        }
    }

    // Keyed on onAnimationEnd so a new callback replaces the lambda; the scope object never
    // changes, so it needs no key.
    val onAnimationEndVisible: (Boolean) -> Unit =
        remember(onAnimationEnd) {
            { isTransitionVisible: Boolean ->
                // Once the content has become visible, scroll it into view
                if (isTransitionVisible) {
                    collapsibleColumnScope.bringContentIntoView()
                }
                // The caller's callback runs for both directions, after any scroll has been
                // launched.
                onAnimationEnd?.invoke(isTransitionVisible)
            }
        }

    Column(
        modifier =
            modifier
                .bringIntoViewRequester(bringIntoViewRequester)
                .onGloballyPositioned { layoutCoordinates = it }
    ) {
        ColumnHeader(
            accessibleContent = accessibleContent,
            onClick = onHeaderClick ?: {},
            titleColor = titleContentColor,
            titleStyle = titleContentStyle ?: MaterialTheme.typography.body1,
            clickable = enabled && onHeaderClick != null,
            expanded = expanded,
            paddingValues = headerPadding ?: PaddingValues(),
            customContent = customContent,
            titleContent = titleContent,
        )
        Column(modifier = Modifier) {
            AccordionSwitch(
                modifier = accordionSwitchModifier,
                expanded = expanded,
                onAnimationStart = onAnimationStart,
                onAnimationEnd = onAnimationEndVisible,
                collapsedContent =
                    if (collapsedContent == null) null
                    else {
                        { collapsedContent() }
                    },
            ) {
                Column {
                    // Inside the animated block, so the spacer appears and disappears together
                    // with the expanded content.
                    CollapsibleColumnSpacer()
                    expandedContent(collapsibleColumnScope)
                }
            }
        }
    }
}

@Composable
fun CollapsibleColumnSpacer(modifier: Modifier = Modifier) {
    Spacer(modifier = modifier.height(getUnit(1)))
}
