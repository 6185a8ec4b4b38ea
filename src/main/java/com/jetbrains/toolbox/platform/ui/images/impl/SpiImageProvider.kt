/*
 * Resolves an image by asking each ImageProvider found through Java's ServiceLoader, in discovery
 * order, and returns the first non-null result.
 */
package com.jetbrains.toolbox.platform.ui.images.impl

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.ui.images.ImageProvider
import com.jetbrains.toolbox.platform.ui.images.SourceImage
import org.tinylog.Logger
import java.util.ServiceLoader

class SpiImageProvider : ImageProvider {

    /**
     * Providers are discovered once, at construction; if discovery throws, the error is logged and
     * the list stays empty.
     */
    private val providers = try {
        ServiceLoader.load(
            ImageProvider::class.java,
            ImageProvider::class.java.classLoader,
        ).toList()
    } catch (e: Throwable) {
        Logger.error(e)
        emptyList()
    }

    override fun resolveImage(key: ImageKey, isDark: Boolean): SourceImage? {
        for (provider in providers) {
            try {
                // A null result or a thrown error moves on to the next provider, so null is
                // returned only when none answers.
                return provider.resolveImage(key, isDark) ?: continue
            } catch (e: Throwable) {
                Logger.error(e)
            }
        }

        return null
    }
}
