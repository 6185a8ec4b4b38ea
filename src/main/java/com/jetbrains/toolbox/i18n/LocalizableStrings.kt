package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.gettext.I18n

/**
 * Joins both operands in order, left then right; rawValue concatenates their raw texts the same
 * way.
 */
operator fun LocalizableStringEx.plus(other: LocalizableStringEx): LocalizableStringEx =
    CompositeLocalizableString(this, other)

/**
 * Plain translatable text without placeholders.
 */
fun trl(text: String): LocalizableStringEx = LocalizableStringImpl(text)

/**
 * Translatable text whose {{key}} placeholders are filled from [args].
 */
fun trl(text: String, vararg args: Pair<String, String>): LocalizableStringEx =
    FormattableLocalizableString(null, text, null, *args)

/**
 * Translatable text with a plural form chosen by [n].
 */
fun trn(text: String, plural: String, n: Int, vararg args: Pair<String, String>): LocalizableStringEx =
    PlurableLocalizableString(text, plural, n, arrayOf(*args))

/**
 * Translatable text whose {{key}} placeholders are filled with the localized nested strings.
 */
fun trll(text: String, vararg args: Pair<String, LocalizableString>): LocalizableStringEx =
    FormattableNestedLocalizableString(text, *args)

/**
 * Marks a string that is shown as is, without translation.
 */
fun notr(text: String): LocalizableStringEx = FakeLocalizableString(text)

@JvmName("notrOf")
fun String.notr(): LocalizableStringEx = notr(this)

/**
 * Throws ClassCastException for a LocalizableString that does not implement LocalizableStringEx.
 * The member localize is chosen after the cast, so this extension does not call itself.
 */
fun LocalizableString.localize(i18n: I18n): String {
    return (this as LocalizableStringEx).localize(i18n)
}

/**
 * Get the value of a LocalizableString without a I18n state
 */
val LocalizableString.rawValue: String
    get() = when (this) {
        is LocalizableStringImpl -> value
        is FormattableLocalizableString -> value
        is FormattableNestedLocalizableString -> value
        is PlurableLocalizableString -> text
        is CompositeLocalizableString -> left.rawValue + right.rawValue
        is FakeLocalizableString -> value
        is LocalizableUrl -> url
        else -> toString()
    }
