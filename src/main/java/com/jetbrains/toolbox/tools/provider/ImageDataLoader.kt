/*
 * Holds SVG images read from classpath resources through one shared reader, grouped into nested
 * objects for subscription icons, subscription backgrounds and individual tools.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.platform.image.image
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader

internal object ImageDataLoader {

    /**
     * Shared by every nested object; each nested object's image calls run when that object is
     * first accessed.
     */
    private val reader = ImageDataLoader.jvmResourceReader()

    object Subscriptions {
        object Icons {
            val APP = reader.image("subscriptions/icons/APP.svg")
            val DUL = reader.image("subscriptions/icons/DUL.svg")
        }

        object Backgrounds {
            val APP = reader.image("subscriptions/backgrounds/APP.svg")
            val DUL = reader.image("subscriptions/backgrounds/DUL.svg")
        }
    }
    object Tools {
        val aiAssistant = reader.image("tools/AiAssistant.svg")
        val dotCover = reader.image("tools/DotCover.svg")
        val dotPeek = reader.image("tools/DotPeek.svg")
        val reSharper = reader.image("tools/ReSharper.svg")
        val reSharperCpp = reader.image("tools/ReSharperCpp.svg")
    }
}
