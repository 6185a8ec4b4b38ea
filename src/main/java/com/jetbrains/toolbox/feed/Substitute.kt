@file:JvmName("SubstituteKt")

package com.jetbrains.toolbox.feed

import org.jetbrains.annotations.VisibleForTesting

/**
 * Needs a non-empty string: "$x" becomes Template("x"), anything else stays literal.
 */
internal fun TokenPart(s: String): TokenPart = if (s[0] == '$') {
  TokenPart.Template(s.substring(1))
} else {
  TokenPart.StringLiteral(s)
}

@VisibleForTesting
fun String.substitute(mappings: Map<String, String>): String {
  val tokenizer = Tokenizer()
  tokenizer.feed(this)
  return tokenizer.tokens.toList()
    .mapNotNull { token ->
      val substituted = token.map {
        when (it) {
          is TokenPart.StringLiteral -> it.value
          is TokenPart.Template -> mappings["$" + it.name]
        }
      }
      // A token with any unmapped template is dropped completely; the rest are joined by single
      // spaces.
      if (substituted.all { it != null }) {
        substituted.joinToString("")
      } else {
        null
      }
    }
    .joinToString(" ")
}
