/*
 * Formats a date-time as a short numeric date. The pattern is looked up by the locale's language
 * tag, and any tag not in the table falls back to yyyy-MM-dd.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.i18n.gettext.I18n
import java.time.format.DateTimeFormatter
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.toJavaLocalDateTime

/**
 * A language is found only when its UILanguage string form equals Locale.toLanguageTag() of the
 * active locale.
 */
private val localesToDateFormats = mapOf(
    UILanguage.BE.toString() to "dd.MM.yy",
    UILanguage.BG.toString() to "d.MM.yy",
    UILanguage.CS.toString() to "d. M. yyyy",
    UILanguage.DE.toString() to "dd.MM.yy",
    UILanguage.EN.toString() to "yyyy-MM-dd",
    UILanguage.ES_ES.toString() to "d/M/yy",
    UILanguage.FR.toString() to "dd/MM/yy",
    UILanguage.HU.toString() to "yyyy. MM. dd.",
    UILanguage.IT.toString() to "dd/MM/yy",
    UILanguage.JA.toString() to "y/MM/dd",
    UILanguage.KO.toString() to "yy. M. d.",
    UILanguage.NL.toString() to "d-M-yy",
    UILanguage.PL.toString() to "yyyy-MM-dd",
    UILanguage.PT_BR.toString() to "dd/MM/yy",
    UILanguage.RU.toString() to "dd.MM.yy",
    UILanguage.UKR.toString() to "dd.MM.yy",
    UILanguage.ZH_CN.toString() to "y/M/d",
    UILanguage.ZH_TW.toString() to "y/M/d"
)

fun I18n.trd(date: LocalDateTime) : String {
    val shortDateFormatPattern =
        localesToDateFormats.getOrDefault(locale.toLanguageTag(), "yyyy-MM-dd")
    // Each pattern holds only date fields, so the time of day is never shown.
    val formatter = DateTimeFormatter.ofPattern(shortDateFormatPattern)
    return formatter
        .withLocale(locale)
        .localizedBy(locale)
        .format(date.toJavaLocalDateTime())
}
