package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

/** The checks a patch carries: words that, seen in the patcher's output, mark the patch as failed. */
@Serializable
data class PatchAsserts(val stopwords: StopWords? = null) {
    @Serializable
    data class StopWords(val stdout: List<String> = emptyList(), val stderr: List<String> = emptyList())
}
