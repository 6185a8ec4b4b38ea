package com.jetbrains.toolbox.i18n.gettext

import java.text.MessageFormat

/**
 * Plural text in java.text.MessageFormat style (`{0,number,integer} tools`): the form is chosen by
 * [n], then [args] fill the `{0}`, `{1}`... placeholders.
 */
fun I18n.trn(text: String, plural: String, n: Long, vararg args: Any?): String =
    MessageFormat(trn(text, plural, n), locale).format(args)

fun trn(i18n: I18n, text: String, plural: String, n: Int, vararg args: Any?): String =
    i18n.trn(text, plural, n.toLong(), *args)
