package com.jetbrains.toolbox.api.localization

/** A text shown in the user's language; the application translates it when it shows it. */
interface LocalizableString

/** Makes a plugin's texts: translated (ptrl) or shown as given (pnotr). */
interface LocalizableStringFactory {
    fun ptrl(text: String): LocalizableString
    fun ptrl(text: String, vararg args: Pair<String, String>): LocalizableString
    fun pnotr(text: String): LocalizableString
}
