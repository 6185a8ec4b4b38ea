/*
 * Represents the outcome of fetching a feed. Each subclass keeps the FeedLocation it came from,
 * and only OK also carries the parsed feed content.
 */
package com.jetbrains.toolbox.feed

sealed class FeedResult(val feedLocation: FeedLocation) {
    class OK(feedLocation: FeedLocation, val feed: ParsedFeedInternal) : FeedResult(feedLocation)
    class NoContent(feedLocation: FeedLocation) : FeedResult(feedLocation)
    class Forbidden(feedLocation: FeedLocation) : FeedResult(feedLocation)
    class Censored(feedLocation: FeedLocation) : FeedResult(feedLocation)
    class TimedOut(feedLocation: FeedLocation) : FeedResult(feedLocation)
    class Failed(feedLocation: FeedLocation) : FeedResult(feedLocation)
}
