package com.jetbrains.toolbox.i18n.gettext

import java.util.Locale

/**
 * The language that source texts are written in; shown when no translation is loaded.
 */
val defaultLocale: Locale = Locale.ENGLISH

/**
 * Translates source texts (gettext msgids). Placeholders are written `{{key}}` and filled from the
 * args pairs after translation; `c` variants take a msgctxt, `n` variants choose a plural form by n.
 */
interface I18n {
    val locale: Locale

    /** Marks text for extraction without translating it. */
    fun marktr(text: String): String

    fun tr(text: String): String
    fun tr(text: String, vararg args: Pair<String, String>): String
    fun trc(context: String, text: String): String
    fun trc(context: String, text: String, vararg args: Pair<String, String>): String
    fun trn(text: String, plural: String, n: Int): String
    fun trn(text: String, plural: String, n: Int, vararg args: Pair<String, String>): String
    fun trn(text: String, plural: String, n: Long): String
    fun trn(text: String, plural: String, n: Long, vararg args: Pair<String, String>): String
    fun trnc(context: String, text: String, plural: String, n: Int): String
    fun trnc(context: String, text: String, plural: String, n: Int, vararg args: Pair<String, String>): String
    fun trnc(context: String, text: String, plural: String, n: Long): String
    fun trnc(context: String, text: String, plural: String, n: Long, vararg args: Pair<String, String>): String
}
