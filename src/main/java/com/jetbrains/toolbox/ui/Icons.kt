/*
 * Loads the application icon once, on first access, from the toolbox.png resource of the context
 * class loader, yielding null and logging any failure.
 */
package com.jetbrains.toolbox.ui

import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import org.tinylog.kotlin.Logger

internal object Icons {
    val appIcon: BufferedImage? by lazy {
        try {
            Thread.currentThread().contextClassLoader.getResourceAsStream("toolbox.png")?.use { stream ->
                return@lazy ImageIO.read(stream)
            }
        }
        catch (t: Throwable) {
            Logger.error(t)
        }
        null
    }
}
