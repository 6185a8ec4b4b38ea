/*
 * Defines a selectable option holding a value, the ISelectItem flags and a content composable that
 * receives the selected state; a secondary constructor builds one from plain text.
 */
package org.jetbrains.crystal

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

class SelectItem<out T>(
    val value: T,
    override val enabled: Boolean = true,
    override val readOnly: Boolean = false,
    override val unsafe: Boolean = false,
    override val tooltip: String? = null,
    override val accessibleContent: String?,
    override val testTag: String? = null,
    override val content: @Composable (selected: Boolean) -> Unit,
) : ISelectItem<T> {
    /**
     * Renders text as a Text that ignores the selected state and reuses it as accessibleContent
     * unless overridden; tooltip stays null.
     */
    constructor(
        text: String,
        value: T,
        enabled: Boolean = true,
        readOnly: Boolean = false,
        unsafe: Boolean = false,
        accessibleContent: String? = text,
        testTag: String? = null,
    ) : this(
        value = value,
        enabled = enabled,
        readOnly = readOnly,
        unsafe = unsafe,
        accessibleContent = accessibleContent,
        testTag = testTag,
        content = { Text(text = text) },
    )
}
