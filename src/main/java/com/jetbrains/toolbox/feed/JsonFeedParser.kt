/*
 * Builds a feed parser whose filters and mappers are set by a builder lambda at construction, then
 * passes them all to parseWholeFeed on each parse call.
 */
package com.jetbrains.toolbox.feed

import java.io.InputStream

class JsonFeedParser
@JvmOverloads
constructor(
    init: JsonFeedParser.() -> Unit = {}
) {
    companion object {
        /**
         * Return a json feed parser with the default values for all the properties
         */
        fun getDefault() = JsonFeedParser()
    }

    var capabilities: Capabilities? = null
    var locationMapper: (FeedLocation) -> FeedLocation = { it }
    var osFilter: (String) -> Boolean = { true }
    var feedFilter: (RemoteFeedItem) -> Boolean = { true }
    var feedMapper: (RemoteFeedItem) -> RemoteFeedItem = { it }

    // Runs after the property defaults above are set, so assignments made in the builder lambda
    // override them.
    init {
        init.invoke(this)
    }

    fun parse(stream: InputStream): FeedV1Json {
        return stream.parseWholeFeed(
            capabilities,
            locationMapper,
            osFilter,
            feedFilter,
            feedMapper
        )
    }
}
