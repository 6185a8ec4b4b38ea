/*
 * Exposes the active I18n as an observable StateFlow.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.i18n.gettext.I18n
import kotlinx.coroutines.flow.StateFlow

interface I18nManager {
    val state: StateFlow<I18n>
}
