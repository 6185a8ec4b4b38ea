/*
 * Exposes the bundled app logo as a Compose Painter.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import com.jetbrains.toolbox.platform.image.image
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import com.jetbrains.toolbox.platform.ui.images.Image
import com.jetbrains.toolbox.platform.ui.images.cachingImage

public data object Resources {
    /**
     * The image is read from the JVM resource toolbox.png once, when the object initialises,
     * untinted and wrapped for caching. Every call to appLogo then resolves from this same
     * instance.
     */
    private val appLogo: Image = jvmResourceReader().image("toolbox.png", allowTint = false).cachingImage

    @Composable
    public fun appLogo(): Painter = appLogo.resolveImage().painter()

}
