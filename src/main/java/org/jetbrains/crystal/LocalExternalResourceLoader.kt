/*
 * Provides a loader that ignores the URL and always returns an empty byte array.
 */
package org.jetbrains.crystal

internal object EmptyExternalResourceLoader : ExternalResourceLoader {
    override suspend fun load(url: String): ByteArray {
        return byteArrayOf()
    }
}
