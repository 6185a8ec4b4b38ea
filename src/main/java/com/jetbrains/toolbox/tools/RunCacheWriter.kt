/*
 * Reads ids from trackedImageIds until it is closed, and queues each new id for caching. For every
 * new id it restarts a delayed write, so a burst of ids leads to a single write one minute after
 * the last one. Ids that are already queued are ignored, and after the loop the function suspends
 * until it is cancelled.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.tools.image.trackedImageIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

internal suspend fun ImageManagerImpl.runCacheWriter(scope: CoroutineScope, imageIdsToCache: HashSet<ImageId>) {
    var writer: Job? = null
    for (imageId in trackedImageIds) {
        if (imageId in imageIdsToCache) {
            // already queued for caching
            continue
        }
        // The previous delayed write is cancelled and awaited before the shared set is changed, so
        // it does not read the set while it is being modified.
        writer?.cancelAndJoin()
        imageIdsToCache.add(imageId)
        writer = scope.launch {
            writeCacheAfterDelay(imageIdsToCache)
        }
    }
    awaitCancellation()
}
