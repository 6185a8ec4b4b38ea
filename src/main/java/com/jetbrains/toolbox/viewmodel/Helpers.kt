/*
 * Converts feed and tool-model data into view-layer values, localizing text through the supplied
 * I18n.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.viewmodel.tools.ToolLinkViewState
import kotlinx.coroutines.flow.StateFlow

/**
 * Both the name and the URL pass through i18n.tr.
 */
fun ProductOverviewAdditionalLink.toToolLink(toolId: String, i18n: I18n): ToolLinkViewState {
    // The raw toolId string is wrapped as an ApplicationType, and type is copied unchanged.
    return ToolLinkViewState(
        toolId = ApplicationType(toolId),
        type = type,
        text = i18n.tr(name),
        url = i18n.tr(link),
    )
}


fun ToolDescription.Companion.State.displayNameStateFlow(i18n: I18n): StateFlow<String> {
    // Only an Updating state with a configurator yields a name that can change: each configurator
    // value is localized, and a null value falls back to the localized title. Every other state
    // gets a fixed one-value flow of the title.
    return if (this is ToolDescription.Companion.State.Updating && configurator != null) {
        configurator!!.mapState { it?.localize(i18n) ?: title.localize(i18n) }
    } else {
        SingleStateFlow(title.localize(i18n))
    }
}
