package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.theme.CrystalPalette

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
            pushStyle(MaterialTheme.typography.body2.toSpanStyle().copy(color = CrystalPalette.General.secondaryText.current, fontWeight = FontWeight.Normal))
            append(" $description")
            // Popping before the icon keeps the icon placeholder out of the secondary description
            // style.
            pop()
        }
        if (displayIcon) {
            // Compose places the inline icon over this alternate text, so it must not be empty.
            // Failing here names the argument that caused it.
            require(iconDescription.isNotEmpty()) { "iconDescription cannot be empty" }
            // The icon map must hold the key "titleIcon", or nothing from it is drawn here.
            appendInlineContent(id = "titleIcon", iconDescription)
        }
    }
    // titleTextColor does not recolor the description, which carries its own span color.
    Text(str, modifier, color = titleTextColor, inlineContent = icon)
}

/**
 * This is almost the same as HorizontalItemContentLayout but with rows of items,
 * to be used when the columns width are not fixed.
 * Can also be used in cases where one item that is wide enough could not fit so it was wrapped to a separate row.
 */
@Composable
fun ItemContentFlow(modifier: Modifier = Modifier, content: @Composable FlowRowScope.() -> Unit) {
    // Items in a row are one unit apart, but wrapped rows get no vertical spacing.
    FlowRow(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(getUnit(1)), content = content)
}
