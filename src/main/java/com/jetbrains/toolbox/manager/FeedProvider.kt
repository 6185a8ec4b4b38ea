/*
 * Publishes the current feed, tagged with its source, as a read-only state flow.
 */
package com.jetbrains.toolbox.manager

import kotlinx.coroutines.flow.StateFlow

interface FeedProvider {
    val feed: StateFlow<FeedV2WithSource>
}
