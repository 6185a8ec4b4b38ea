/*
 * Defines a heading row for select lists that is always disabled and read-only. The secondary
 * constructor turns a title string into content drawn as secondary text, and uses the title as the
 * default accessible content.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Composable

class SelectSectionTitle(
    override val unsafe: Boolean = false,
    override val tooltip: String? = null,
    override val accessibleContent: String?,
    override val testTag: String? = null,
    override val content: @Composable (Boolean) -> Unit,
) : ISelectItem<Nothing> {

    constructor(title: String, unsafe: Boolean = false, tooltip: String? = null, accessibleContent: String? = title, testTag: String? = null) : this(
        unsafe, tooltip, accessibleContent, testTag, { SecondaryText(title) }
    )

    override val enabled = false
    override val readOnly = true
}
