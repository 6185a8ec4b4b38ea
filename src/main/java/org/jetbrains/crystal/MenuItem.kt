/*
 * Menu entry that carries its own click action alongside the display and state flags that
 * DropdownItem requires. The secondary constructor covers the common case of an entry with a plain
 * text label.
 */
package org.jetbrains.crystal

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

/**
 * Predefined convenience class to build dropdown items for menus.
 */
open class MenuItem(
    override val enabled: Boolean = true,
    override val readOnly: Boolean = false,
    override val unsafe: Boolean = false,
    val onClick: (() -> Unit)? = null,
    override val tooltip: String? = null,
    override val accessibleContent: String?,
    override val testTag: String? = null,
    override val content: @Composable (Boolean) -> Unit,
) : DropdownItem {
    /**
     * Renders text as a Text label and ignores the Boolean passed to content. It reuses text as
     * the accessible description unless one is given, and never sets a tooltip.
     */
    constructor(
        text: String,
        enabled: Boolean = true,
        readOnly: Boolean = false,
        unsafe: Boolean = false,
        accessibleContent: String? = text,
        testTag: String? = null,
        onClick: (() -> Unit)? = null,
    ) : this(
        enabled = enabled,
        readOnly = readOnly,
        unsafe = unsafe,
        onClick = onClick,
        tooltip = null,
        accessibleContent = accessibleContent,
        testTag = testTag,
        content = { Text(text) }
    )
}
