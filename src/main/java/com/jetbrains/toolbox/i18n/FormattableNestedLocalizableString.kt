/*
 * Holds translatable text whose {{key}} arguments are themselves LocalizableStrings. Localizing
 * first translates each argument with the same I18n, then passes the resulting strings to tr for
 * the outer text.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.gettext.I18n

class FormattableNestedLocalizableString(
    internal val value: String,
    vararg val args: Pair<String, LocalizableString>
) : LocalizableStringEx {
    /**
     * Nested arguments are localized in order before the outer text is translated.
     */
    override fun localize(i18n: I18n): String {
        return i18n.tr(value, *args.map { Pair(it.first, it.second.localize(i18n)) }.toTypedArray())
    }

    override fun toString(): String {
        val simpleName = this::class.simpleName ?: ""
        return simpleName + "(value=" + value + args.joinToString("") { ", ${it.first}=${it.second}" } + ")"
    }

    override fun hashCode(): Int {
        var result = value.hashCode()
        result = 31 * result + args.contentHashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FormattableNestedLocalizableString

        if (value != other.value) return false
        // Arguments are compared by content, which relies on the nested strings' own equals.
        if (!args.contentEquals(other.args)) return false

        return true
    }
}
