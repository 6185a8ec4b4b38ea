@file:JvmName("JvmResourceReaderKt")

package com.jetbrains.toolbox.platform.resource.jvm

import com.jetbrains.toolbox.platform.resource.ResourceReader

public fun Any.jvmResourceReader(resourcePathPrefix: String = ""): ResourceReader {
    // Lookup goes through the receiver's own class loader, not the caller's.
    val classLoader = javaClass.classLoader
    return JvmResourceReader(
        classLoader = classLoader,
        resourcePathPrefix = resourcePathPrefix,
    )
}

// Returns null when the resource does not exist; the stream is always closed.
internal fun ClassLoader.tryReadBytes(resourcePath: String): ByteArray? {
    // ClassLoader paths take no leading slash, unlike Class.getResourceAsStream.
    return getResourceAsStream(resourcePath)?.use { it.readBytes() }
}
