/*
 * Converts localizable strings to DTOs and back. Plain, formatted and nested strings survive the
 * round trip as translatable texts with their args. Every other kind comes back as untranslated
 * text: a plural, for example, keeps only its singular text and loses n. Nested args are converted
 * recursively in both directions.
 */
package com.jetbrains.toolbox.i18n.dto

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.FakeLocalizableString
import com.jetbrains.toolbox.i18n.FormattableLocalizableString
import com.jetbrains.toolbox.i18n.FormattableNestedLocalizableString
import com.jetbrains.toolbox.i18n.LocalizableStringImpl
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.rawValue
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.trll

/**
 * The form sent over the wire and stored. Kinds without a DTO (plurals, joined strings, URLs)
 * travel as their raw text.
 */
fun LocalizableString.toDto(): LocalizableStringDto = when (this) {
    is LocalizableStringImpl -> LocalizableStringDto.Translate(value, emptyList())
    is FormattableLocalizableString -> LocalizableStringDto.Translate(value, args.toList())
    is FormattableNestedLocalizableString ->
        LocalizableStringDto.TranslateNested(value, args.map { (k, v) -> k to v.toDto() })
    is FakeLocalizableString -> LocalizableStringDto.KeepAsIs(value)
    else -> LocalizableStringDto.KeepAsIs(rawValue)
}

/**
 * An empty args list yields the plain form and a non-empty one the formattable form, mirroring
 * toDto. For example, Translate("Hello", emptyList()) gives trl("Hello").
 */
fun LocalizableStringDto.toLocalizableString(): LocalizableString = when (this) {
    is LocalizableStringDto.Translate -> if (args.isEmpty()) trl(string) else trl(string, *args.toTypedArray())
    is LocalizableStringDto.TranslateNested ->
        trll(string, *args.map { (k, v) -> k to v.toLocalizableString() }.toTypedArray())
    is LocalizableStringDto.KeepAsIs -> notr(string)
}
