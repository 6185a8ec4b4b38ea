/*
 * Pairs a success flag with the parsed feeds from one update.
 */
package com.jetbrains.toolbox.feed

data class UpdateFeedResult(val success: Boolean, val parseResults: List<ParsedFeed>)
