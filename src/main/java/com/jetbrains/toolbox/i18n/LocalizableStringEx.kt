/*
 * Adds a localize step, sealed so implementations stay within this module's package.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.gettext.I18n

sealed interface LocalizableStringEx : LocalizableString {
    fun localize(i18n: I18n): String
}
