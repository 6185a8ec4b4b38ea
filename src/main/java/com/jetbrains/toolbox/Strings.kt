/*
 * Packs two optional strings into one pipe-separated string and unpacks them again.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.extensions.nullIfEmpty

internal data class Strings(val string1: String? = null, val string2: String? = null) {
    companion object {

        /**
         * "a|b" gives ("a", "b") and "a" gives ("a", null) with the single part kept as is.
         * "a|b|c" throws. Only the two-part case passes through nullIfEmpty.
         */
        fun split(joinedString: String): Strings {
            val strings = joinedString.split("|")
            if (strings.size > 2) {
                throw IllegalArgumentException("Cannot handle $joinedString")
            }

            if (strings.size == 1) return Strings(strings[0], null)

            val string1 = strings[0].nullIfEmpty
            val string2 = strings[1].nullIfEmpty
            return Strings(string1, string2)
        }

        /**
         * Returns null only when both sides are null. Otherwise a null side becomes empty, so
         * join(null, "b") gives "|b".
         */
        fun join(string1: String?, string2: String?): String? {
            if (string1 == null && string2 == null) return null
            val s1 = string1 ?: ""
            val s2 = string2 ?: ""
            return "$s1|$s2"
        }
    }
}
