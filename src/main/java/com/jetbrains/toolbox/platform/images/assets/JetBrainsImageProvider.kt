/*
 * Resolves keys from the JetBrainsImageKeys set to images, mixing two vector assets with SVG files
 * read from images/jb/. A key from another set returns null, but an unrecognized short name within
 * this set throws, so every JetBrains key must have an entry in the table here.
 */
package com.jetbrains.toolbox.platform.images.assets

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.isQualifiedBy
import com.jetbrains.toolbox.platform.image.shortName
import com.jetbrains.toolbox.platform.images.assets.vector.aiAssistant
import com.jetbrains.toolbox.platform.images.assets.vector.cwm
import com.jetbrains.toolbox.platform.images.internal.JetBrainsImageKeys
import com.jetbrains.toolbox.platform.resource.ResourceReader
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import com.jetbrains.toolbox.platform.ui.images.ImageProvider
import com.jetbrains.toolbox.platform.ui.images.SourceImage
import com.jetbrains.toolbox.platform.ui.images.sourceImage
import com.jetbrains.toolbox.platform.ui.images.resourceImage

internal class JetBrainsImageProvider : ImageProvider {
    /**
     * Root for the file-backed entries, so toolbox.svg is looked up under images/jb/.
     */
    private val reader: ResourceReader =
        jvmResourceReader("images/jb/")

    override fun resolveImage(key: ImageKey, isDark: Boolean): SourceImage? {
        val shortName = when {
            key isQualifiedBy JetBrainsImageKeys::class -> key.shortName
            else -> return null
        }

        // error here is the standard Kotlin function and throws IllegalStateException with the key
        // in its message, unlike GenericImageProvider, which answers null for unknown names.
        // isDark is not used by any entry. toolbox and jetbrains pass false as an extra argument
        // to resourceImage, while teamcity does not.
        return when (shortName) {
            "teamcity" -> resourceImage(reader, "teamcity.svg")
            "toolbox" -> resourceImage(reader, "toolbox.svg", false)
            "cwm" -> cwm.sourceImage
            "jetbrains" -> resourceImage(reader, "jetbrains.svg", false)
            "ai-assistant" -> aiAssistant.sourceImage
            else -> error("Unknown image key: $key")
        }
    }
}
