/*
 * Waits one minute and then writes the given ids to the cache; if the coroutine is cancelled
 * during the wait, the write is skipped.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.image.internal.ImageId
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.minutes

internal suspend fun ImageManagerImpl.writeCacheAfterDelay(imageIdsToCache: HashSet<ImageId>) {
    delay(1.minutes)
    writeCache(imageIdsToCache)
}
