/*
 * Renders parsed HTML nodes as Compose elements: headers, paragraphs, list items and images.
 * Header and Paragraph pass their nodes to Content with a top padding equal to the font size times
 * a per-tag ratio. Li draws a computed bullet beside the item's Container. Img shows alt text
 * until an effect loads the bytes through the external resource loader, then draws either a GIF
 * animation or a static image.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.animations.GifAnimation
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image as SkiaImage
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

class Elements {

    companion object {
        /**
         * Top padding as multiples of the font size. Keys are looked up as "h$level" or "p" with
         * getValue, so a header level outside 1..6 throws.
         */
        internal val paddingRatios = mapOf(
            "h1" to 0.67f,
            "h2" to 0.83f,
            "h3" to 1f,
            "h4" to 1.33f,
            "h5" to 1.67f,
            "h6" to 2.33f,
            "p" to 0.25f
        )

        @Composable
        fun Header(
            level: Int,
            nodes: List<Node>,
            style: TextStyle
        ) {
            // Light themes use the palette's current primary text color; dark themes use white100.
            val headerColor =
                if (MaterialTheme.colors.isLight) CrystalPalette.General.primaryText.current
                else CrystalPalette.Grays.white100

            WithContentColor(headerColor) {
                // For example, a 24sp level-2 header gets 24 × 0.83 ≈ 19.9 dp of top padding.
                val padding = verticalPaddings(style.fontSize.value, paddingRatios.getValue("h$level"))
                Content(nodes, style, modifier = Modifier.padding(padding))
            }
        }

        @Composable
        fun Paragraph(
            nodes: List<Node>,
            style: TextStyle
        ) {
            val padding = verticalPaddings(style.fontSize.value, paddingRatios.getValue("p"))
            Content(nodes, style, modifier = Modifier.padding(padding))
        }

        @Composable
        fun Li(nodes: List<Node>, style: TextStyle) {
            // The bullet goes through Content as a single text node, spaced 1.unit from the item.
            // The item body sits in a Column so its blocks stack vertically.
            Row {
                Content(
                    listOf(TextNode(computeListBullet(nodes.firstOrNull()))),
                    style,
                    modifier = Modifier.padding(end = 1.unit)
                )
                Column {
                    Container(nodes)
                }
            }
        }

        // Ordered lists get "N.", nested unordered lists a hollow bullet, others a filled bullet.
        private fun computeListBullet(node: Node?): String {
            // The bullet is empty when there is no first node or parentList() returns null for it.
            val parentList = node?.parentList() ?: return ""
            return if (parentList.tagName() == "ol") {
                // Only li children are counted, so other children do not shift the numbering. The
                // node's parent is the li whose position gives the number.
                val allItems = parentList.children().filter { it.tagName() == "li" }
                "${allItems.indexOf(node.parent()) + 1}."
            } else {
                if (parentList.parent()?.tagName() == "li") "◦" else "•"
            }
        }

        @Composable
        fun Img(node: Node) {
            val resourceLoader = LocalExternalResourceLoader.current
            val windowWidth = LocalWindowDescriptor.current.size.width

            // An empty array means the image is not loaded yet or loading failed. remember keeps
            // the loaded bytes across recompositions.
            var data by remember { mutableStateOf(ByteArray(0)) }

            if (data.isEmpty()) {
                Text(node.imgAlt)
            } else {
                val src = node.attr("src")
                // Only a src ending exactly in ".gif" takes the animated path.
                if (src.endsWith(".gif")) {
                    val image = SkiaImage.makeFromEncoded(data)
                    // For example, a 200×100 image gives a ratio of 2.0.
                    val aspectRatio: Float = image.width / image.height.toFloat()

                    val width = node.attr("width").toIntOrNull()
                    val height = node.attr("height").toIntOrNull()

                    // Explicit width, else width derived from height, else intrinsic width; capped by the window.
                    val actualWidth = (width?.dp ?: height?.let { it.dp * aspectRatio } ?: image.width.dp)
                        .coerceAtMost(windowWidth - 8.unit)
                    // Height follows from the capped width, so the aspect ratio holds: 300 dp wide
                    // at ratio 2 gives 150 dp.
                    val actualHeight = actualWidth.div(aspectRatio)

                    val density = LocalDensity.current
                    // These factors scale the image's pixel size to the target size. At density 2,
                    // a 300 dp width is 600 px, which over a 200 px image gives scaleX 3.
                    val scaleX = with(density) { actualWidth.toPx() } / image.width
                    val scaleY = with(density) { actualHeight.toPx() } / image.height
                    GifAnimation(
                        Codec.makeFromData(Data.makeFromBytes(data)),
                        scaleX,
                        scaleY,
                        modifier = Modifier.size(width = actualWidth, height = actualHeight)
                    )
                } else {
                    val image = SkiaImage.makeFromEncoded(data)
                    Image(
                        bitmap = image.toComposeImageBitmap(),
                        contentDescription = node.attr("alt")
                    )
                }
            }

            // The Unit key runs the load once while Img stays in composition. Assigning data
            // recomposes into the image branch, and a null result leaves the alt text shown.
            LaunchedEffect(Unit) {
                val src = node.attr("src")
                data = resourceLoader.load(src) ?: ByteArray(0)
            }
        }

        /**
         * Bottom is zero, so spacing appears only above each block.
         */
        fun verticalPaddings(fontSize: Float, ratio: Float) = PaddingValues(top = (fontSize * ratio).dp, bottom = 0.dp)
    }
}
