package org.jetbrains.crystal.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle

import com.jetbrains.toolbox.platform.images.GenericImageKeys

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

/**
 * A header component for a column of content.
 * Can be made clickable, e.g. to expand or collapse the column.
 *
 * @param accessibleContent The accessible title of the header
 * @param modifier The modifier to be applied to the header
 * @param titleColor The color of the title text
 * @param titleStyle The text style for the title
 * @param clickable Whether the header responds to click interactions
 * @param expanded The expanded state for clickable headers (affects the chevron direction)
 * @param paddingValues The padding values for the header content
 * @param onClick The callback when the header is clicked (only applies when [clickable] is true)
 * @param customContent Optional content to be rendered on the right side instead of the default chevron
 * @param titleContent The content to display as the header title
 */
@Composable
fun ColumnHeader(
    accessibleContent: String,
    modifier: Modifier = Modifier,
    titleColor: Color = CrystalPalette.General.secondaryText.current,
    titleStyle: TextStyle = MaterialTheme.typography.body1,
    clickable: Boolean = false,
    expanded: Boolean = true,
    paddingValues: PaddingValues = if (clickable) DefaultColumnHeaderPadding else NonClickableColumnHeaderPadding,
    onClick: () -> Unit = {},
    customContent: @Composable (RowScope.() -> Unit)? = null,
    titleContent: @Composable RowScope.() -> Unit
) {
    WithContentColor(titleColor, LocalTextStyle provides titleStyle) {
        // Padding is applied after clickable, so the padded area is part of the click target.
        HorizontalZebra(
            0.5.unit,
            modifier.semantics { text = AnnotatedString(accessibleContent) }
                .clickable(
                    enabled = clickable,
                    role = Role.Button,
                    onClick = onClick
                )
                .cursor(PointerIcon.Hand, clickable)
                .padding(paddingValues)
                .fillMaxWidth(),
            Alignment.CenterVertically
        ) {
            titleContent()
            // customContent and the chevron are shown only for clickable headers; customContent is
            // ignored otherwise.
            if (clickable) {
                if (customContent != null) {
                    customContent()
                } else {
                    ExpandCollapseIcon(expanded, Modifier)
                }
            }
        }
    }
}

val DefaultColumnHeaderPadding: PaddingValues = PaddingValues(0.5.unit)
/**
 * Non-clickable headers get 1 unit of horizontal padding and 0.5 unit vertically, in place of the
 * 0.5 unit on all sides used by clickable headers.
 */
val NonClickableColumnHeaderPadding: PaddingValues = PaddingValues(1.unit, 0.5.unit)

@Composable
private fun ExpandCollapseIcon(isExpanded: Boolean, modifier: Modifier = Modifier) {
    // The start angle comes from the first composition, so a header that is already expanded shows
    // the chevron down without animating. 90 degrees turns the right-pointing chevron clockwise to
    // point down.
    val rotation = remember { Animatable(if (isExpanded) 90f else 0f) }
    // No description is set, since the header's semantics text (accessibleContent) names it.
    Icon(
        key = GenericImageKeys.chevronRight,
        contentDescription = null,
        modifier = modifier.rotate(rotation.value).size(1.5.unit),
        tint = LocalContentColor.current.copy(LocalContentAlpha.current),
    )

    // Keyed on isExpanded, so each toggle restarts the effect, cancels any running turn and
    // animates from the current angle, not from an end point.
    LaunchedEffect(isExpanded) { rotation.animateTo(if (isExpanded) 90f else 0f) }
}
