/*
 * Resolves keys from the ThirdPartyImageKeys set, serving youtube, x and slack from vector assets
 * and the rest from SVG files under images/third-party/. As in the JetBrains provider, a key from
 * another set yields null, while an unknown short name in this set throws.
 */
package com.jetbrains.toolbox.platform.images.assets

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.isQualifiedBy
import com.jetbrains.toolbox.platform.image.shortName
import com.jetbrains.toolbox.platform.images.assets.vector.slack
import com.jetbrains.toolbox.platform.images.assets.vector.x
import com.jetbrains.toolbox.platform.images.assets.vector.youTube
import com.jetbrains.toolbox.platform.images.internal.ThirdPartyImageKeys
import com.jetbrains.toolbox.platform.resource.ResourceReader
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import com.jetbrains.toolbox.platform.ui.images.ImageProvider
import com.jetbrains.toolbox.platform.ui.images.SourceImage
import com.jetbrains.toolbox.platform.ui.images.sourceImage
import com.jetbrains.toolbox.platform.ui.images.resourceImage

internal class ThirdPartyImageProvider : ImageProvider {
    /**
     * The windows.svg served here for windows is also read by GenericImageProvider for os-windows,
     * through its own images/ reader with a third-party/ prefix.
     */
    private val reader: ResourceReader =
        jvmResourceReader("images/third-party/")

    override fun resolveImage(key: ImageKey, isDark: Boolean): SourceImage? {
        val shortName = when {
            key isQualifiedBy ThirdPartyImageKeys::class -> key.shortName
            else -> return null
        }

        // Short names are matched exactly, so open-ai needs its hyphen, and a name such as openai
        // reaches else and raises IllegalStateException naming the key. google and linux pass
        // false as an extra argument to resourceImage while the other file entries do not, and
        // isDark is ignored for every entry.
        return when (shortName) {
            "anthropic" -> resourceImage(reader, "anthropic.svg")
            "google" -> resourceImage(reader, "google.svg", false)
            "youtube" -> youTube.sourceImage
            "linux" -> resourceImage(reader, "linux.svg", false)
            "open-ai" -> resourceImage(reader, "open-ai.svg")
            "windows" -> resourceImage(reader, "windows.svg")
            "x" -> x.sourceImage
            "slack" -> slack.sourceImage
            else -> error("Unknown image key: $key")
        }
    }
}
