/*
 * Picks a gradient pair deterministically from the hash of a seed string.
 */
package org.jetbrains.crystal

import org.jetbrains.crystal.theme.ThemeColor

interface ColorPalette {
    val gradients: List<Pair<ThemeColor, ThemeColor>>

    fun gradient(seed: String?): Pair<ThemeColor, ThemeColor> {
        return select(gradients, seed)
    }

    companion object {
        fun <T> select(storage: List<T>, seed: String?): T {
            // The remainder is taken before abs, so a hash of -7 over 3 entries gives index 1, and
            // a null seed gives 0.
            val keyCode = seed?.let { Math.abs(it.hashCode() % storage.size) } ?: 0
            return storage[keyCode]
        }
    }
}
