/*
 * Plays a GIF codec: it remembers one GifAnimation per codec, and an endless frame loop advances
 * it until composition ends or the codec changes. The current frame is drawn, scaled from the
 * top-left corner.
 */
@file:JvmName("GifAnimationKt")

package org.jetbrains.crystal.animations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import org.jetbrains.skia.Codec

@Composable
fun GifAnimation(codec: Codec, scaleX: Float, scaleY: Float, modifier: Modifier = Modifier) {
    val animation = remember(codec) {
        GifAnimation(codec)
    }

    LaunchedEffect(animation) {
        while (true) {
            // Each display frame passes its nanosecond timestamp in, which updates the observable
            // frame index.
            withFrameNanos { animation.update(it) }
        }
    }

    androidx.compose.foundation.Canvas(modifier) {
        withTransform({
            scale(scaleX, scaleY, Offset.Zero)
        }) {
            drawIntoCanvas { animation.draw(it.nativeCanvas) }
        }
    }
}
