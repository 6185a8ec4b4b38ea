/*
 * Renders a failed test's name as styled text, putting ignored failures in a tooltip that shows
 * the ignore reason. The name is split on ": " and then on dots, and each segment is dimmed or
 * abbreviated before being appended to one AnnotatedString. Theme colors are read through the
 * composition, which is why the builder is itself composable.
 */
package com.jetbrains.toolbox.patronus.ui.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckAttemptFailedTestEntity
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
internal fun PatronusExceptionPresentation(failedTest: PatronusRobotCheckAttemptFailedTestEntity) {
    // Ignored failures get the tooltip and, below, strike-through styling; a null reason falls
    // back to the fixed message.
    if (failedTest.isIgnoredFailure) {
        TooltipArea(
            text = failedTest.ignoreReason ?: "It's unknown why this test was ignored"
        ) {
            Text(createExceptionBeautifulString(failedTest))
        }
    } else {
        Text(createExceptionBeautifulString(failedTest))
    }
}

/**
 * Renders the test name with package segments dimmed until the first capitalized
 * segment (the class name), and with the leading package segments abbreviated.
 */
@Composable
private fun createExceptionBeautifulString(failedTest: PatronusRobotCheckAttemptFailedTestEntity): AnnotatedString =
    buildAnnotatedString {
        // Each colon-separated part is formatted on its own, so a name like "a.B: c.D" yields two
        // independent runs.
        val parts = failedTest.name.split(": ")
        withStyle(
            if (failedTest.isIgnoredFailure) SpanStyle(textDecoration = TextDecoration.LineThrough)
            else SpanStyle()
        ) {
            parts.forEachIndexed { i, part ->
                val dottedParts = part.split(".")
                // Resets for every colon part, so dimming starts again after each ": ".
                var localityDotted = false
                dottedParts.forEachIndexed { iDot, dottedPart ->
                    if (!localityDotted && dottedPart.firstOrNull()?.isUpperCase() == true) {
                        localityDotted = true
                    }

                    if (localityDotted) {
                        append(shortenPartIfNeeded(iDot, dottedPart))
                    } else {
                        withStyle(SpanStyle(color = CrystalPalette.General.secondaryText.current)) {
                            append(shortenPartIfNeeded(iDot, dottedPart))
                        }
                    }

                    // Dots go only between segments, never after the last one.
                    if (iDot < dottedParts.size - 1) {
                        withStyle(SpanStyle(color = CrystalPalette.General.secondaryText.current)) {
                            append('.')
                        }
                    }
                }

                if (i < parts.size - 1) {
                    withStyle(SpanStyle(color = CrystalPalette.General.secondaryText.current)) {
                        append(": ")
                    }
                }
            }
        }
    }

// Only the first two segments are abbreviated via the prefix table.
private fun shortenPartIfNeeded(index: Int, part: String): String = when {
    // The index counts within each colon part, so "com.jetbrains.foo.Bar: java.lang.Error" becomes
    // "c.jb.foo.Bar: j.lang.Error".
    index == 0 || index == 1 -> prefixes[part] ?: part
    else -> part
}

/**
 * Keys match whole segments exactly; any other segment is kept as written.
 */
private val prefixes = mapOf(
    "com" to "c",
    "jetbrains" to "jb",
    "intellij" to "i",
    "org" to "o",
    "kotlin" to "k",
    "java" to "j",
    "net" to "n",
)
