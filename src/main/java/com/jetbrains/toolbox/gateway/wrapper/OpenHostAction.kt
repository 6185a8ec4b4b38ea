/*
 * Runnable action labelled "Open remote server" and marked as duplicating an action its parent
 * already shows.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.i18n.trl

private class OpenHostAction: RunnableActionDescription {
    override val label: LocalizableString = trl("Open remote server")
    override val isParentDuplicate: Boolean = true

    override fun run() {
    }
}
