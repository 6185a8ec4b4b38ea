// Stand-in for com.intellij.psi.codeStyle.NameUtil (not served by any registry here): a matcher for
// typed filters. Pattern letters must appear in order in the text, each either right after the
// previous match or at the start of a word (after a separator, or an upper-case hump); a leading "*"
// lets the first letter match anywhere.
package com.intellij.psi.codeStyle

object NameUtil {
  enum class MatchingCaseSensitivity { NONE, FIRST_LETTER, ALL }

  class Matcher internal constructor(pattern: String, private val sensitivity: MatchingCaseSensitivity) {
    private val anywhere = pattern.startsWith("*")
    private val letters = pattern.trimStart('*').filter { it != '*' }

    private fun same(p: Char, t: Char, first: Boolean) = when (sensitivity) {
      MatchingCaseSensitivity.ALL -> p == t
      MatchingCaseSensitivity.FIRST_LETTER -> if (first) p == t else p.equals(t, ignoreCase = true)
      MatchingCaseSensitivity.NONE -> p.equals(t, ignoreCase = true)
    }

    private fun wordStart(text: String, i: Int) =
      i == 0 || !text[i - 1].isLetterOrDigit() || (text[i].isUpperCase() && text[i - 1].isLowerCase())

    /** The positions in [text] that the letters match, or null when it does not match. */
    private fun positions(text: String, p: Int = 0, from: Int = 0): List<Int>? {
      if (p == letters.length) return emptyList()
      for (i in from until text.length) {
        val allowed = if (p == 0) anywhere || wordStart(text, i) else i == from || wordStart(text, i)
        if (allowed && same(letters[p], text[i], p == 0)) positions(text, p + 1, i + 1)?.let { return listOf(i) + it }
      }
      return null
    }

    fun matches(text: String): Boolean = positions(text) != null

    /** Higher for better matches (at the start, in one run, in few words); Int.MIN_VALUE when it does not match. */
    fun matchingDegree(text: String): Int {
      val at = positions(text) ?: return Int.MIN_VALUE
      if (at.isEmpty()) return 0
      val runs = 1 + at.zipWithNext().count { (a, b) -> b != a + 1 }
      val exactCase = at.indices.count { letters[it] == text[at[it]] }
      return 1000 - 100 * (runs - 1) - at.first() + (if (at.first() == 0) 500 else 0) + exactCase - text.length / 10
    }
  }

  fun buildMatcher(pattern: String, sensitivity: MatchingCaseSensitivity): Matcher = Matcher(pattern, sensitivity)
}
