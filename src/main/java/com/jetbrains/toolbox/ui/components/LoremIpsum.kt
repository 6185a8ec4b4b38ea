/*
 * Renders placeholder text as a single Compose Text by cycling through the four fixed sample
 * sentences. The requested count is split into whole passes over the list plus a remainder taken
 * from its start, and the sentences are joined with single spaces.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

/**
 * Sample sentences shown by [LoremIpsum].
 */
val LoremIpsumSentences = listOf(
    "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua.",
    "Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat.",
    "Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur.",
    "Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum."
)

/**
 * Displays [sentenceCount] sentences of placeholder text, repeating the sample sentences as needed.
 * At least one sentence is always shown.
 */
@Composable
fun LoremIpsum(sentenceCount: Int = LoremIpsumSentences.size) {
    // Zero or negative counts become 1, so some text always shows.
    val normalizedSentenceCount = sentenceCount.coerceAtLeast(1)
    // For example, a count of 6 gives one full pass of 4 here and a remainder of 2 below, for 6
    // sentences.
    val completeTextCount = normalizedSentenceCount / LoremIpsumSentences.size
    val extraSentencesCount = normalizedSentenceCount % LoremIpsumSentences.size

    val buffer = mutableListOf<String>()

    repeat(completeTextCount) { buffer.addAll(LoremIpsumSentences) }

    buffer.addAll(LoremIpsumSentences.take(extraSentencesCount))

    Text(buffer.joinToString(" "))
}
