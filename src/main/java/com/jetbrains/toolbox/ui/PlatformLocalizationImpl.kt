/*
 * Supplies the Compose text menu labels by translating fixed English keys through the current I18n
 * on every read, so a language change in the flow appears on the next access.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.ui.platform.PlatformLocalization
import com.jetbrains.toolbox.i18n.gettext.I18n
import kotlinx.coroutines.flow.StateFlow

class PlatformLocalizationImpl(private val i18n: StateFlow<I18n>) : PlatformLocalization {
    override val copy: String
        get() = i18n.value.tr("Copy")
    override val cut: String
        get() = i18n.value.tr("Cut")
    override val paste: String
        get() = i18n.value.tr("Paste")
    override val selectAll: String
        get() = i18n.value.tr("Select All")
}
