/*
 * Implements `I18n` by hiding every letter behind ∆, whatever the context, plural form or count,
 * with the locale fixed to `defaultLocale`. Overloads that take arguments first fill in `{{key}}`
 * placeholders, then mask the result. `marktr` alone returns the text unchanged.
 */
package com.jetbrains.toolbox.gateway.localization

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.gettext.defaultLocale

import java.util.Locale

class PluginAbracadabra : I18n {
    override val locale: Locale get() = defaultLocale
    override fun marktr(text: String): String = text

    // Replaces every letter with ∆.
    override fun tr(text: String): String {
        // `\p{L}` matches letters of any script, while digits, spaces, punctuation and braces
        // stay. For example, "Hi 2!" becomes "∆∆ 2!".
        return text.replace(Regex("\\p{L}"), "∆")
    }

    override fun tr(text: String, vararg args: Pair<String, String>): String {
        // Because substitution runs before masking, argument values are masked too. For example,
        // "Hi {{name}}" with name to "Bo" gives "∆∆ ∆∆".
        return tr(substitute(text, *args))
    }

    override fun trc(context: String, text: String): String {
        return tr(text)
    }

    override fun trc(context: String, text: String, vararg args: Pair<String, String>): String {
        return tr(substitute(text, *args))
    }

    override fun trn(text: String, plural: String, n: Int): String {
        // Both `plural` and `n` are ignored, so the singular text is always the one masked.
        return tr(text)
    }

    override fun trn(text: String, plural: String, n: Int, vararg args: Pair<String, String>): String {
        return tr(substitute(text, *args))
    }

    override fun trn(text: String, plural: String, n: Long): String {
        return tr(text)
    }

    override fun trn(text: String, plural: String, n: Long, vararg args: Pair<String, String>): String {
        return tr(substitute(text, *args))
    }

    override fun trnc(context: String, text: String, plural: String, n: Int): String {
        return tr(text)
    }

    override fun trnc(context: String, text: String, plural: String, n: Int, vararg args: Pair<String, String>): String {
        return tr(substitute(text, *args))
    }

    override fun trnc(context: String, text: String, plural: String, n: Long): String {
        return tr(text)
    }

    override fun trnc(context: String, text: String, plural: String, n: Long, vararg args: Pair<String, String>): String {
        return tr(substitute(text, *args))
    }

    private fun substitute(text: String, vararg args: Pair<String, String>): String {
        var result = text
        // Pairs are applied in order, so a value that contains a later key's placeholder is
        // replaced again. A placeholder with no matching key is left in place, so "{{x}}" ends up
        // as "{{∆}}".
        for ((key, value) in args) {
            if (result.contains("{{${key}}}")) {
                // Passing false makes the key match case-sensitively.
                result = result.replace("{{${key}}}", value, false)
            }
        }
        return result
    }
}
