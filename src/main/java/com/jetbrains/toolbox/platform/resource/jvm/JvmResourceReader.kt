/*
 * Reads resources through a class loader, prepending a fixed prefix to each requested path.
 */
package com.jetbrains.toolbox.platform.resource.jvm

import com.jetbrains.toolbox.platform.resource.ResourceReader

internal data class JvmResourceReader(
    private val classLoader: ClassLoader,
    private val resourcePathPrefix: String,
) : ResourceReader {
    override fun readBytes(resourcePath: String): ByteArray? {
        // No separator is added, so prefix "icons" with path "a.png" looks up "iconsa.png".
        return classLoader.tryReadBytes(resourcePathPrefix + resourcePath)
    }
}
