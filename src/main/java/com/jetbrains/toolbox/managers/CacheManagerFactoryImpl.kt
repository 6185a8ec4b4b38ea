/*
 * Creates CacheManagerImpl instances that share this factory's file system, image manager and
 * coroutine scope and differ only in target file, serializer and default value.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.tools.image.ImageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.KSerializer
import okio.FileSystem
import okio.Path

class CacheManagerFactoryImpl(
    private val fileSystem: FileSystem,
    private val imageManager: ImageManager,
    private val wellKnownPaths: WellKnownPaths,
    private val coroutineScope: CoroutineScope
) : CacheManagerFactory {

    /**
     * A bare file name is resolved under the toolbox cache location, so 'x.json' becomes
     * <cache>/x.json; use the Path overload for files elsewhere.
     */
    override fun <T> create(fileName: String, serializer: KSerializer<T>, defaultValue: T): CacheManager<T> =
        CacheManagerImpl(wellKnownPaths.toolboxCacheLocation.resolve(fileName), serializer, fileSystem, defaultValue, imageManager, coroutineScope)

    override fun <T> create(filePath: Path, serializer: KSerializer<T>, defaultValue: T): CacheManager<T> =
        CacheManagerImpl(filePath, serializer, fileSystem, defaultValue, imageManager, coroutineScope)
}
