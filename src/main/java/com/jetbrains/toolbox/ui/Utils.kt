package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.Color as ComposeColor

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.Color
import com.jetbrains.toolbox.i18n.gettext.trn

import java.util.regex.Pattern

import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

import org.jetbrains.crystal.EventGenerator

/**
 * The (invisible) soft hyphen character (\u00AD) provides a hint for a text renderer
 * that it can break text line after this character.
 */
private val softHyphen: Char = 0xAD.toChar()
private val wordJoiner: Char = '\u2060'

/**
 * Inserts a soft hyphen after every character but the last, so the text may be wrapped anywhere.
 */
fun String.breakable(): String = this.burgerize(softHyphen)

fun String.breakable(after: Char) = this.burgerize(softHyphen, after)

/**
 * With no groups, the whole string is joined. Otherwise each group is joined and replaced in the
 * order given.
 */
fun String.nonBreakable(vararg nonBreakableGroups: String): String {
    if (nonBreakableGroups.isEmpty()) {
        return burgerize(wordJoiner)
    } else {
        var buffer = this

        nonBreakableGroups.forEach { group ->
            buffer = buffer.replace(group, group.nonBreakable())
        }

        return buffer
    }
}

/**
 * By default, inserts [with] after every character except the last one.
 * If [after] occurs in the string, [with] is inserted only after occurrences of [after].
 */
private fun String.burgerize(with: Char, after: Char? = null): String {
    var addBurger = false
    // If after is null or never occurs, a separator goes after every character.
    val containsAfter = after != null && this.contains(after)

    val sb = StringBuilder()

    for (i in this.indices) {
        sb.append(this[i])

        // A separator goes only between characters, never after the last one. With after = '.',
        // "a.b" becomes "a.", separator, "b".
        addBurger = i != this.lastIndex && (!containsAfter || this[i] == after)

        if (addBurger) sb.append(with)
    }

    return sb.toString()
}

fun splitTextIncludingSubstrings(
    text: String,
    searchSubstring: String,
): List<String> {
    if (text.isNotEmpty() && searchSubstring.isNotEmpty()) {
        val result = mutableListOf<String>()
        // Quoting makes regex metacharacters in the search text match literally. Matched pieces
        // keep the casing from text.
        val pattern = Pattern.quote(searchSubstring)
        val regex = Regex(pattern, RegexOption.IGNORE_CASE)
        var currentPosition = 0
        regex.findAll(text).forEach { matchResult ->
            if (matchResult.range.first > currentPosition) {
                result.add(text.substring(currentPosition, matchResult.range.first))
            }
            result.add(text.substring(matchResult.range))
            // range.last is inclusive, so scanning resumes one past the match.
            currentPosition = matchResult.range.last + 1
        }
        if (currentPosition < text.length) {
            result.add(text.substring(currentPosition))
        }
        return result
    }
    // Empty text or an empty search string yields a single-element list.
    return listOf(text)
}

@Composable
@Suppress("DuplicatedCode")
fun humanizedRelativeTime(timestamp: Instant): String {
    val i18n = LocalI18n.current
    val now = Clock.System.now()
    val diff = now - timestamp

    return when {
        // A future timestamp gives a negative diff and also lands here.
        diff < 1.minutes -> i18n.tr("a few seconds ago")
        diff < 1.hours -> {
            diff.inWholeMinutes.let { minutes ->
                i18n.trn("a minute ago", "{0,number,integer} minutes ago", minutes, minutes)
            }
        }

        diff < 24.hours -> {
            diff.inWholeHours.let { hours ->
                i18n.trn("an hour ago", "{0,number,integer} hours ago", hours, hours)
            }
        }

        diff < 7.days -> {
            diff.inWholeDays.let { days ->
                i18n.trn("a day ago", "{0,number,integer} days ago", days, days)
            }
        }

        // Weeks are whole days divided by 7, so 20 days gives 2 weeks.
        diff < 30.days -> {
            diff.inWholeDays.let { months ->
                i18n.trn("a week ago", "{0,number,integer} weeks ago", months / 7, months / 7)
            }
        }

        // Months are days divided by 30, so 100 days gives 3.
        diff < 365.days -> {
            diff.inWholeDays.let { months ->
                i18n.trn("a month ago", "{0,number,integer} months ago", months / 30, months / 30)
            }
        }

        else -> {
            diff.inWholeDays.let { years ->
                i18n.trn("a year ago", "{0,number,integer} years ago", years / 365, years / 365)
            }
        }
    }
}


/**
 * Converts a [Color] instance to a [ComposeColor], applying opacity.
 *
 * This utility function extracts the RGB hex value from a [Color] object,
 * parses it into an ARGB value, and creates a Compose UI [ComposeColor]
 * instance. It also applies the specified opacity.
 *
 * @return The Compose UI [ComposeColor] representation of the source color.
 */
@Suppress("unused")
fun Color.asComposeColor(): ComposeColor {
    // The "FF" prefix makes the parsed value fully opaque ARGB, and shifting by 32 places it in
    // the high bits that Compose reads as an sRGB color. For example, "#336699" becomes 0xFF336699
    // shl 32. Alpha is then replaced by opacity.
    val argb = "FF${hex.trimStart('#')}".toULong(16) shl 32
    return ComposeColor(argb).copy(alpha = opacity)
}

@Suppress("unused")
fun com.jetbrains.toolbox.gateway.ThemeColor.asCrystalThemeColor(): org.jetbrains.crystal.theme.ThemeColor {
    return org.jetbrains.crystal.theme.ThemeColor(light.asComposeColor(), dark.asComposeColor())
}

@Composable
fun Timer(
    updateInterval: Duration,
    clock: Clock = Clock.System,
    content: @Composable (Instant) -> Unit,
) {
    // The interval and clock are keys, so changing either restarts the loop. The initial value
    // covers the first frame before any delay.
    val now by produceState(clock.now(), updateInterval, clock) {
        while (true) {
            delay(updateInterval)
            value = clock.now()
        }
    }
    content(now)
}

fun EventGenerator.toFusUIGenerator(): FusEnums.UIGenerator {
    return when (this) {
        EventGenerator.Mouse -> FusEnums.UIGenerator.MOUSE
        EventGenerator.Keyboard -> FusEnums.UIGenerator.KEYBOARD
        EventGenerator.Hotkey -> FusEnums.UIGenerator.HOTKEY
        EventGenerator.UserInput -> FusEnums.UIGenerator.USER_INPUT
        EventGenerator.WindowFocus -> FusEnums.UIGenerator.WINDOW_ACTIVATION
    }
}
