/*
 * Implements I18n as a pseudo-translation that keeps text layout visible but hides its letters.
 * Every call fills {{key}} placeholders first, then masks the result through tr, ignoring context,
 * plural form and count.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.gettext.defaultLocale

internal class Abracadabra : I18n {
    override val locale get() = defaultLocale

    override fun marktr(text: String): String = text

    /**
     * Replaces each Unicode letter with ▯ unless a ] follows before any [, so letters inside [...]
     * stay readable; for example "Open [x] now" becomes "▯▯▯▯ [x] ▯▯▯".
     */
    override fun tr(text: String): String = text.replace("\\p{L}(?![^\\[]*])".toRegex(), "▯")
    override fun tr(text: String, vararg args: Pair<String, String>) = tr(substitute(text, args))

    override fun trc(context: String, text: String): String = tr(text)
    override fun trc(context: String, text: String, vararg args: Pair<String, String>) = tr(substitute(text, args))

    /**
     * The count is ignored, so the singular text is always used.
     */
    override fun trn(text: String, plural: String, n: Int): String = tr(text)
    override fun trn(text: String, plural: String, n: Int, vararg args: Pair<String, String>) = tr(substitute(text, args))
    override fun trn(text: String, plural: String, n: Long): String = tr(text)
    override fun trn(text: String, plural: String, n: Long, vararg args: Pair<String, String>) = tr(substitute(text, args))

    override fun trnc(context: String, text: String, plural: String, n: Int): String = tr(text)
    override fun trnc(
        context: String,
        text: String,
        plural: String,
        n: Int,
        vararg args: Pair<String, String>
    ): String = tr(substitute(text, args))
    override fun trnc(context: String, text: String, plural: String, n: Long): String = tr(text)
    override fun trnc(
        context: String,
        text: String,
        plural: String,
        n: Long,
        vararg args: Pair<String, String>
    ): String = tr(substitute(text, args))


    /**
     * Replaces every {{k}} with its value in argument order, so a value containing a later key's
     * placeholder is filled by that later pair; keys absent from the text are skipped.
     */
    private fun substitute(str: String, args: Array<out Pair<String, String>>): String {
        var s = str
        args.forEach { (k, v) ->
            if (s.contains("{{$k}}")) {
                s = s.replace("{{$k}}", v)
            }
        }
        return s
    }
}
