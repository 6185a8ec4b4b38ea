package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.data.NetworkDataService
import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.gateway.utils.RemoteDataManager
import com.jetbrains.toolbox.gateway.utils.RemoteDataSnapshot
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.tools.image.ImageManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

class RemoteDataManagerImpl(
    private val service: NetworkDataService,
    private val scope: CoroutineScope,
    private val imageManager: ImageManager,
) : RemoteDataManager {
    // One shared request per id; successful results stay cached for later lookups.
    private val cache = ConcurrentHashMap<DataIdDto, Deferred<Any?>>()

    /**
     * computeIfAbsent keeps one Deferred per id even when callers race, so each id is requested
     * once unless that request fails, in which case the entry is dropped and a later lookup retries.
     */
    private fun get(id: DataIdDto): Deferred<Any?> =
        cache.computeIfAbsent(id) {
            scope.async(start = CoroutineStart.LAZY) {
                try {
                    getById(id)
                } catch (e: Throwable) {
                    cache.remove(id)
                    throw e
                }
            }
        }.also { it.start() }

    override suspend fun getAll(ids: Iterable<DataIdDto>): RemoteDataSnapshot {
        // Awaiting all first lets requests run in parallel and throws on the first failure before
        // a snapshot is built.
        ids.map { get(it) }.awaitAll()

        // These awaits hit already-completed cached entries; ids must be iterable twice.
        return RemoteDataSnapshot(ids.associateWith { get(it).await() })
    }

    private suspend fun getById(id: DataIdDto): Any? = when (id) {
        is DataIdDto.TextIdDto -> service.getText(id)
        is DataIdDto.ImageIdDto -> ImageId(id.value).also {
            // The snapshot holds the ImageId, while the bytes are fetched through cacheImage.
            imageManager.cacheImage(it) { service.getImageById(id)?.value }
        }
    }
}
