/*
 * Immutable entry pairing a label with a nullable value and RowGroup content.
 */
package com.jetbrains.toolbox.ui.components.gateway

import com.jetbrains.toolbox.api.ui.components.RowGroup

public data class SearchComboboxItem(
    val label: String,
    val value: String?,
    val content: List<RowGroup>,
)
