package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.i18n.gettext.I18n

/**
 * Wraps a string that localize returns unchanged, whatever I18n is passed.
 */
@JvmInline
value class FakeLocalizableString internal constructor(val value: String) : LocalizableStringEx {
    override fun localize(i18n: I18n): String = value
}
