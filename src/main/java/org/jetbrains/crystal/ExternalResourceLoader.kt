package org.jetbrains.crystal

/**
 * Loads the bytes of an external resource located at the given path.
 */
interface ExternalResourceLoader {
    /**
     * Suspends while loading; callers must handle a null result.
     */
    suspend fun load(path: String): ByteArray?
}
