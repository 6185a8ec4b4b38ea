/*
 * Models a drawable image as one of three fixed variants, each producing a Compose Painter on
 * demand and carrying a flag that says whether tinting may be applied. Callers use noTint to get a
 * form with tinting turned off.
 */
package com.jetbrains.toolbox.platform.ui.images

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import com.jetbrains.toolbox.platform.ui.images.impl.EmptyPainter

/**
 * Model to represent an image in a declarative way.
 */
sealed class SourceImage private constructor(
    val allowTint: Boolean,
) {

    /**
     * Creates a copy with [allowTint] set to `false`.
     */
    abstract fun noTint(): SourceImage

    /**
     * Creates framework specific representation of an image.
     */
    @Composable
    abstract fun painter(): Painter

    /**
     * Placeholder for absent or failed images: it paints nothing and is already untinted, so
     * noTint returns the same object.
     */
    internal object Blank : SourceImage(allowTint = false) {

        @Composable
        override fun painter(): Painter = EmptyPainter

        override fun noTint(): SourceImage = this
    }

    internal class VectorSourceImage(
        private val imageVector: ImageVector,
        allowTint: Boolean,
    ) : SourceImage(allowTint) {

        /**
         * Remembering keeps one vector painter per composition position instead of rebuilding it
         * on every recomposition.
         */
        @Composable
        override fun painter(): Painter = rememberVectorPainter(imageVector)

        override fun noTint(): SourceImage {
            // An instance that is already untinted is returned as is rather than copied.
            if (!allowTint) return this
            return VectorSourceImage(imageVector, allowTint = false)
        }
    }

    internal class PainterSourceImage(
        private val painter: Painter,
        allowTint: Boolean,
    ) : SourceImage(allowTint) {

        @Composable
        override fun painter(): Painter = painter

        override fun noTint(): SourceImage {
            if (!allowTint) return this
            return PainterSourceImage(painter, allowTint = false)
        }
    }
}
