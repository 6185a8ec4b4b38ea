/*
 * Lists the two provider-update notification styles, IconBadge and InlineIcon.
 */
package com.jetbrains.toolbox.ui.views

enum class ProviderUpdateNotification {
    IconBadge,
    InlineIcon
}
