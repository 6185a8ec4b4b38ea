/*
 * Cancels the writer job and waits for it to finish, closes trackedImageIds so no further ids
 * arrive, then writes the given ids to the cache one last time.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.tools.image.trackedImageIds
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

internal suspend fun ImageManagerImpl.finishWritingCache(writer: Job, imageIdsToCache: HashSet<ImageId>) {
    writer.cancelAndJoin()
    trackedImageIds.close()
    writeCache(imageIdsToCache)
}
