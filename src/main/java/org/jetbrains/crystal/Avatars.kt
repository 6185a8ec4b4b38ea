package org.jetbrains.crystal

object Avatars {
    private val separators = Regex("[\\s._\\-@]+")

    /**
     * Up to two upper-case letters for an avatar: the first letters of the first and last words of
     * [name], or the first letter of a one-word name; empty for a blank name.
     */
    fun initials(name: String): String {
        val words = name.trim().split(separators).filter { it.isNotEmpty() }
        return when (words.size) {
            0 -> ""
            1 -> words[0].take(1)
            else -> words.first().take(1) + words.last().take(1)
        }.uppercase()
    }
}
