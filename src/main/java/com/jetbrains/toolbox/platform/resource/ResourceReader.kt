package com.jetbrains.toolbox.platform.resource

import org.jetbrains.annotations.ApiStatus

/**
 * The whole resource comes back as one array, so it must fit in memory.
 */
public interface ResourceReader {
    /**
     * Reads the bytes of the resource at the given [resourcePath].
     * Returns null if the resource is not found.
     */
    @ApiStatus.Internal
    public fun readBytes(resourcePath: String): ByteArray?
}
