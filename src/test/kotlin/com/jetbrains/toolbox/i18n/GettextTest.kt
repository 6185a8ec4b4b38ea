/*
 * Parses a Russian .po catalogue from an in-memory Buffer with Gettext.load and checks four kinds
 * of lookup: a placeholder filled in, a context-bound entry, plural selection through the header's
 * formula, and fallback to the source text. The last check uses Gettext.fallback, which needs no
 * catalogue and gives the English singular or plural.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.i18n.gettext.Gettext
import java.util.Locale
import kotlin.test.assertEquals
import okio.Buffer
import org.junit.jupiter.api.Test

class GettextTest {
    /**
     * The header declares three plural forms and the formula that picks an index. msgstr[2] is
     * split over two quoted lines, which the parser must join into one string.
     */
    private val po = """
        msgid ""
        msgstr ""
        "Content-Type: text/plain; charset=UTF-8\n"
        "Plural-Forms: nplurals=3; plural=(n%10==1 && n%100!=11 ? 0 : n%10>=2 && n%10<=4 && (n%100<10 || n%100>=20) ? 1 : 2);\n"

        msgid "Open {{name}}"
        msgstr "Открыть {{name}}"

        msgctxt "menu"
        msgid "Open"
        msgstr "Открыть…"

        msgid "{{n}} tool"
        msgid_plural "{{n}} tools"
        msgstr[0] "{{n}} инструмент"
        msgstr[1] "{{n}} инструмента"
        msgstr[2] "{{n}} инстру"
        "ментов"

        #, fuzzy
        msgid "Cancel"
        msgstr "Отмена"
    """.trimIndent()

    @Test
    fun `po translations with context, plurals and placeholders`() {
        val ru = Gettext.load(Locale("ru"), Buffer().writeUtf8(po))
        assertEquals("Открыть Rider", trl("Open {{name}}", "name" to "Rider").localize(ru))
        assertEquals("Открыть…", ru.trc("menu", "Open"))
        // The "menu" entry only matches with its context, so a plain tr call returns the source
        // text.
        assertEquals("Open", ru.tr("Open"))
        // The formula traced: 1 gives index 0. 3 gives 1 because 3%10 is in 2..4 and 3%100 is
        // under 10. 5 gives 2. 11 also gives 2, because 11%100 is 11, which rules out index 0.
        assertEquals(
            listOf("1 инструмент", "3 инструмента", "5 инструментов", "11 инструментов"),
            listOf(1, 3, 5, 11).map { trn("{{n}} tool", "{{n}} tools", it, "n" to "$it").localize(ru) },
        )
        // Fuzzy entries are not used, and without a .po file the source text shows.
        assertEquals("Cancel", ru.tr("Cancel"))
        assertEquals("2 tools", Gettext.fallback.trn("{{n}} tool", "{{n}} tools", 2, "n" to "2"))
    }
}
