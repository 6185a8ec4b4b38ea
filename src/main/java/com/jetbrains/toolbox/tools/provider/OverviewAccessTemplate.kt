/*
 * Describes how a tool's overview is reached, either through an online URL or inside the app, each
 * case tied to the tool's ApplicationType.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.i18n.LocalizableUrl

sealed interface OverviewAccessTemplate {
    data class Online(val toolId: ApplicationType, val url: LocalizableUrl): OverviewAccessTemplate

    data class InApp(val toolId: ApplicationType): OverviewAccessTemplate
}
