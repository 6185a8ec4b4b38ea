/*
 * Holds translatable text with {{key}} arguments and an optional context, and translates it when
 * localized. Equality and hashing use context, text and argument contents, while toString leaves
 * out the context.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.i18n.gettext.I18n

internal class FormattableLocalizableString(
    private val context: String?,
    internal val value: String,
    private val localI18n: I18nManager? = null,
    internal vararg val args: Pair<String, String>
) : LocalizableStringEx {
    /**
     * When localI18n is given, its current state value replaces the passed I18n; a non-null
     * context selects trc instead of tr.
     */
    override fun localize(i18n: I18n): String {
        return if (context == null) {
            (localI18n?.let { it.state.value } ?: i18n).tr(value, *args)
        } else {
            (localI18n?.let { it.state.value } ?: i18n).trc(context, value, *args)
        }
    }

    override fun toString(): String {
        val simpleName = this::class.simpleName ?: ""
        return simpleName + "(value=" + value + args.joinToString("") { ", ${it.first}=${it.second}" } + ")"
    }

    override fun hashCode(): Int {
        var result = context?.hashCode() ?: 0
        result = 31 * result + value.hashCode()
        // contentHashCode hashes the Pair elements, so equal argument arrays hash alike; localI18n
        // takes no part in hashing or equality.
        result = 31 * result + args.contentHashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FormattableLocalizableString

        if (context != other.context) return false
        if (value != other.value) return false
        if (!args.contentEquals(other.args)) return false

        return true
    }
}
