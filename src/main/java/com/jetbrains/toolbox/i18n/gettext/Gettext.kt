/*
 * load parses one or two .po sources into a map from msgid, or from a context-plus-msgid key, to
 * its translated forms, and keeps the text of the Plural-Forms expression. The tr and trc calls
 * return the first form. The n calls pick a form index from the plural rule. Every call falls back
 * to the source text when nothing is found, and {{key}} args are substituted after lookup.
 * PluralExpression is a small recursive-descent evaluator that reparses the C-style expression on
 * every call.
 */
package com.jetbrains.toolbox.i18n.gettext

import java.util.Locale
import okio.Source
import okio.buffer

/**
 * Translations read from gettext .po files. Texts without a translation show as written.
 */
class Gettext private constructor(
    override val locale: Locale,
    private val messages: Map<String, List<String>>,
    private val pluralRule: (Long) -> Int,
) : I18n {

    override fun marktr(text: String): String = text

    /**
     * For an entry that has plural forms, this returns form 0.
     */
    override fun tr(text: String): String = messages[text]?.first() ?: text
    /**
     * Substitution runs on the translated text, so translations must keep the {{key}}
     * placeholders. Untranslated, "Hi {{name}}" with name to "Ann" gives "Hi Ann".
     */
    override fun tr(text: String, vararg args: Pair<String, String>): String = substitute(tr(text), args)
    /**
     * Context entries are stored under key(context, text), so they never match a lookup without
     * context, and the reverse holds too.
     */
    override fun trc(context: String, text: String): String = messages[key(context, text)]?.first() ?: text
    override fun trc(context: String, text: String, vararg args: Pair<String, String>): String =
        substitute(trc(context, text), args)

    /**
     * Int counts are widened so both overloads share plural().
     */
    override fun trn(text: String, plural: String, n: Int): String = plural(null, text, plural, n.toLong())
    override fun trn(text: String, plural: String, n: Int, vararg args: Pair<String, String>): String =
        substitute(trn(text, plural, n), args)
    override fun trn(text: String, plural: String, n: Long): String = plural(null, text, plural, n)
    override fun trn(text: String, plural: String, n: Long, vararg args: Pair<String, String>): String =
        substitute(trn(text, plural, n), args)

    override fun trnc(context: String, text: String, plural: String, n: Int): String =
        plural(context, text, plural, n.toLong())
    override fun trnc(context: String, text: String, plural: String, n: Int, vararg args: Pair<String, String>): String =
        substitute(trnc(context, text, plural, n), args)
    override fun trnc(context: String, text: String, plural: String, n: Long): String = plural(context, text, plural, n)
    override fun trnc(context: String, text: String, plural: String, n: Long, vararg args: Pair<String, String>): String =
        substitute(trnc(context, text, plural, n), args)

    private fun plural(context: String?, text: String, plural: String, n: Long): String {
        val forms = messages[if (context == null) text else key(context, text)]
        // With the rule (n != 1) and forms ["file", "files"], n = 3 gives index 1, which is
        // "files". A missing entry, or an index outside the forms (negative included), falls back
        // to the English choice: text when n is 1, plural otherwise.
        return forms?.getOrNull(pluralRule(n)) ?: if (n == 1L) text else plural
    }

    /** Fills each `{{key}}` in order; placeholders without a value stay as written. */
    private fun substitute(text: String, args: Array<out Pair<String, String>>): String =
        args.fold(text) { s, (k, v) -> s.replace("{{$k}}", v) }

    /**
     * The empty map makes every lookup fall back, and the rule matches the English singular/plural
     * choice.
     */
    companion object {
        /** Shows every text as written. */
        val fallback: I18n = Gettext(defaultLocale, emptyMap()) { if (it == 1L) 0 else 1 }

        /**
         * Reads [po] and then [extra] (whose entries win); the plural rule comes from the first
         * `Plural-Forms` header found. Fuzzy and empty translations are skipped.
         */
        fun load(locale: Locale, po: Source, extra: Source? = null): Gettext {
            // Later puts overwrite earlier ones under the same key, which is how entries in extra
            // win over po.
            val messages = HashMap<String, List<String>>()
            var rule: String? = null
            // listOfNotNull drops an absent extra.
            for (source in listOfNotNull(po, extra)) {
                for (entry in parse(source.buffer().readUtf8())) {
                    // The header is the entry with an empty msgid and no context. The rule is
                    // taken only while none is set yet, so a header without Plural-Forms leaves
                    // the next source free to supply one. The line "Plural-Forms: nplurals=2;
                    // plural=(n != 1);" gives "(n != 1)".
                    if (entry.id.isEmpty() && entry.context == null) {
                        rule = rule ?: entry.strings.firstOrNull()?.lineSequence()
                            ?.firstOrNull { it.startsWith("Plural-Forms:", ignoreCase = true) }
                            ?.substringAfter("plural=")?.substringBefore(';')
                    } else if (!entry.fuzzy && entry.strings.isNotEmpty() && entry.strings.all { it.isNotEmpty() }) {
                        // An entry with any empty form is dropped entirely, so its text shows
                        // untranslated.
                        messages[if (entry.context == null) entry.id else key(entry.context, entry.id)] = entry.strings
                    }
                }
            }
            // The expression text is only stored here; it is parsed on every evaluate call.
            val plural = rule?.let { PluralExpression(it) }
            return Gettext(locale, messages) { n -> plural?.evaluate(n)?.toInt() ?: if (n == 1L) 0 else 1 }
        }

        /**
         * Joins msgctxt and msgid with the EOT character, the same separator gettext uses.
         */
        private fun key(context: String, text: String) = "$context\u0004$text"

        private class Entry(val context: String?, val id: String, val strings: List<String>, val fuzzy: Boolean)

        /**
         * A line-based state machine: it collects the keyword values of the current entry and
         * flushes them as an Entry when the next entry begins.
         */
        private fun parse(text: String): List<Entry> {
            val entries = ArrayList<Entry>()
            var context: String? = null
            var id: String? = null
            /**
             * Sorted by index, so the forms come out in msgstr[0], msgstr[1] order even if the
             * file lists them differently.
             */
            val strings = sortedMapOf<Int, String>()
            var fuzzy = false
            /**
             * The last keyword seen; continuation lines that hold only a quoted string are
             * appended to it.
             */
            var field: String? = null
            fun flush() {
                // State without a msgid (for example, only flags) produces no entry. All fields
                // reset either way.
                if (id != null) entries += Entry(context, id!!, strings.values.toList(), fuzzy)
                context = null; id = null; strings.clear(); field = null; fuzzy = false
            }
            fun append(name: String, value: String) {
                when {
                    // A keyword repeated, or continued on quoted lines, appends to its value,
                    // which joins multi-line strings.
                    name == "msgctxt" -> context = (context ?: "") + value
                    name == "msgid" -> id = (id ?: "") + value
                    name.startsWith("msgstr") -> {
                        // Plain "msgstr" has no bracket, so the default "0]" gives index 0;
                        // "msgstr[2]" gives 2.
                        val index = name.substringAfter('[', "0]").substringBefore(']').toInt()
                        strings[index] = (strings[index] ?: "") + value
                    }
                }
            }
            for (raw in text.lineSequence()) {
                val line = raw.trim()
                when {
                    // Lines starting with #~ are obsolete entries in gettext and are skipped.
                    line.isEmpty() || line.startsWith("#~") -> continue
                    line.startsWith("#,") -> {
                        // A flags line after a msgstr starts the next entry, so flushing first
                        // keeps a fuzzy flag off the entry that just ended.
                        if (strings.isNotEmpty()) flush()
                        if ("fuzzy" in line) fuzzy = true
                    }
                    // Other comments, such as references and extracted notes, are ignored.
                    line.startsWith("#") -> continue
                    // A quoted line before any keyword is ignored because field is still null.
                    line.startsWith("\"") -> field?.let { append(it, unquote(line)) }
                    else -> {
                        // For `msgstr[1] "files"` this gives the name msgstr[1] and the value
                        // "files".
                        val name = line.substringBefore(' ')
                        // A new msgctxt or msgid after a msgstr starts the next entry.
                        if ((name == "msgctxt" || name == "msgid") && strings.isNotEmpty()) flush()
                        field = name
                        append(name, unquote(line.substringAfter(' ').trim()))
                    }
                }
            }
            /**
             * Emits the last entry, which no following keyword would flush.
             */
            flush()
            return entries
        }

        /**
         * Strips one quote from each end, maps \n, \t and \r, and keeps the character after any
         * other backslash, so \" becomes ".
         */
        private fun unquote(quoted: String): String {
            val s = quoted.removePrefix("\"").removeSuffix("\"")
            val out = StringBuilder(s.length)
            var i = 0
            while (i < s.length) {
                val c = s[i++]
                // A backslash at the very end has nothing to escape and is kept as is.
                if (c != '\\' || i == s.length) { out.append(c); continue }
                when (val e = s[i++]) {
                    'n' -> out.append('\n')
                    't' -> out.append('\t')
                    'r' -> out.append('\r')
                    else -> out.append(e)
                }
            }
            return out.toString()
        }
    }
}

/**
 * The C expression of a `Plural-Forms` header, such as `(n%10==1 && n%100!=11 ? 0 : 1)`.
 */
private class PluralExpression(private val text: String) {
    /**
     * Parse position and count are shared by all calls, which is why evaluate is synchronized.
     */
    private var pos = 0
    private var n = 0L

    @Synchronized
    fun evaluate(n: Long): Long {
        // Both are reset before each run, because the whole text is reparsed from the start.
        this.n = n
        pos = 0
        return ternary()
    }

    /**
     * Skipping whitespace moves pos even when the operator does not match.
     */
    private fun peek(op: String): Boolean {
        while (pos < text.length && text[pos].isWhitespace()) pos++
        return text.startsWith(op, pos)
    }

    private fun eat(op: String): Boolean = peek(op).also { if (it) pos += op.length }

    /**
     * Precedence climbs from the ternary, the lowest level, to unary, the highest, as in C. The
     * branches recurse into ternary, so a ? b : c ? d : e groups to the right. Both branches are
     * parsed and evaluated so that pos moves past them.
     */
    private fun ternary(): Long {
        val cond = or()
        if (!eat("?")) return cond
        val a = ternary()
        // The colon is consumed without checking that it is present.
        eat(":")
        val b = ternary()
        return if (cond != 0L) a else b
    }

    private fun or(): Long {
        var v = and()
        // Both sides are always evaluated to advance pos, and the result is normalized to 0 or 1.
        while (eat("||")) { val r = and(); v = if (v != 0L || r != 0L) 1 else 0 }
        return v
    }

    private fun and(): Long {
        var v = equality()
        while (eat("&&")) { val r = equality(); v = if (v != 0L && r != 0L) 1 else 0 }
        return v
    }

    private fun equality(): Long {
        var v = relation()
        while (true) v = when {
            // For n = 21 in n%10==1: 21 % 10 is 1, which equals 1, so the result is 1.
            eat("==") -> if (v == relation()) 1 else 0
            eat("!=") -> if (v != relation()) 1 else 0
            else -> return v
        }
    }

    private fun relation(): Long {
        var v = additive()
        while (true) v = when {
            // Two-character operators are tried before < and >, so <= is not read as < followed by
            // a stray =.
            eat("<=") -> if (v <= additive()) 1 else 0
            eat(">=") -> if (v >= additive()) 1 else 0
            eat("<") -> if (v < additive()) 1 else 0
            eat(">") -> if (v > additive()) 1 else 0
            else -> return v
        }
    }

    private fun additive(): Long {
        var v = multiplicative()
        while (true) v = when {
            eat("+") -> v + multiplicative()
            eat("-") -> v - multiplicative()
            else -> return v
        }
    }

    private fun multiplicative(): Long {
        var v = unary()
        while (true) v = when {
            eat("*") -> v * unary()
            eat("/") -> v / unary()
            eat("%") -> v % unary()
            else -> return v
        }
    }

    private fun unary(): Long = when {
        eat("!") -> if (unary() == 0L) 1 else 0
        // A parenthesis restarts at the ternary level; the closing parenthesis is consumed if
        // present.
        eat("(") -> ternary().also { eat(")") }
        // The variable n stands for the count passed to evaluate.
        eat("n") -> n
        else -> {
            val start = pos
            while (pos < text.length && text[pos].isDigit()) pos++
            require(pos > start) { "Bad plural expression: $text" }
            // Any other token must be a run of digits, otherwise require throws
            // IllegalArgumentException.
            text.substring(start, pos).toLong()
        }
    }
}
