/*
 * Splits text into tokens, each a list of parts, honoring backslash escapes and double quotes.
 * Each feed call appends to the shared tokens list and closes its last token, while the escape and
 * quote flags persist across calls.
 */
package com.jetbrains.toolbox.feed

internal class Tokenizer {
    val tokens: MutableList<List<TokenPart>> = ArrayList() // output
    private var tokenParts = ArrayList<TokenPart>()
    private var tokenPartBuilder = StringBuilder()
    private var escaped = false
    private var quoted = false

    fun feed(s: String) {
        for (c in s) {
            if (escaped) {
                tokenPartBuilder.append(c)
                escaped = false
                continue
            }

            if (c == '\\') {
                escaped = true
                continue
            }

            when {
                c == '"' -> {
                    flushTokenPart()
                    quoted = !quoted
                }

                // A dollar sign starts a new part, so a$b yields parts a and $b within one token.
                c == '$'                -> {
                    flushTokenPart()
                    tokenPartBuilder.append(c)
                }

                // Whitespace inside quotes stays in the part, so "a b" in quotes yields one token
                // holding a b.
                !quoted && c.isWhitespace() -> flushToken()
                else                        -> tokenPartBuilder.append(c)
            }
        }

        flushToken()
    }

    private fun flushTokenPart() {
        val s = tokenPartBuilder.toString()
        if (s.isNotEmpty()) {
            tokenParts.add(TokenPart(s))
        }
        tokenPartBuilder = StringBuilder()

    }

    private fun flushToken() {
        flushTokenPart()
        if (tokenParts.isNotEmpty()) {
            tokens.add(tokenParts.toList())
        }
        tokenParts = ArrayList<TokenPart>()
    }
}
