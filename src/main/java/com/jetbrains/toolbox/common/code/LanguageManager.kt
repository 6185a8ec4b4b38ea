/*
 * Maps each name, ignoring letter case, to one shared LanguageId.
 */
package com.jetbrains.toolbox.common.code

import java.util.concurrent.ConcurrentHashMap

object LanguageManager {
    private val knownLanguages = ConcurrentHashMap<String, LanguageId>()
    fun registerLanguage(name: String): LanguageId {
        return knownLanguages.getOrPut(name.lowercase()) {
            // Keeps the casing from the first registration.
            LanguageId(name)
        }
    }
}
