package com.jetbrains.toolbox.ui.components.gateway

/** A line between groups of autocomplete entries; [text] says where it stands, e.g. "after values". */
internal data class Divider(override val text: String) : ComboboxItem
