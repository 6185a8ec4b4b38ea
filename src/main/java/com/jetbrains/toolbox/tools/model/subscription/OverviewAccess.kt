/*
 * Describes two ways a tool's overview is reached, both keyed by toolId.
 */
package com.jetbrains.toolbox.tools.model.subscription

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.i18n.LocalizableUrl

/**
 * Sealed, so exhaustive when-expressions handle exactly InApp and Online.
 */
sealed interface OverviewAccess {
    val toolId: ApplicationType

    data class InApp(
        override val toolId: ApplicationType,
        val toolName: String
    ) : OverviewAccess

    data class Online(
        override val toolId: ApplicationType,
        val url: LocalizableUrl
    ) : OverviewAccess
}
