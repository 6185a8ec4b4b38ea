package com.jetbrains.toolbox.common.code

/**
 * A programming language known to [LanguageManager], by the name it was first registered with.
 */
data class LanguageId(val name: String)
