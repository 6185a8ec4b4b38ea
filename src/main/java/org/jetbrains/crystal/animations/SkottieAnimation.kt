package org.jetbrains.crystal.animations

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import org.jetbrains.skia.skottie.Animation

@Composable
fun SkottieAnimation(
  animation: Animation,
  loop: Boolean = true,
  scale: Float = 1.0f,
  modifier: Modifier = Modifier,
) {

  // Keyed by animation, so a new animation starts again from time zero.
  val frameTimeInSeconds = remember(animation) { mutableStateOf(0.0f) }

  // The frame time snapshot state is read directly in the drawing lambda, so each change
  // only triggers a redraw.
  Canvas(modifier = modifier) {
    // Scales the drawn content around the top-left corner.
    withTransform({ scale(scale, scale, pivot = Offset.Zero) }) {
      drawIntoCanvas {
        animation.seekFrameTime(frameTimeInSeconds.value)
          .render(it.nativeCanvas)
      }
    }
  }

  // Advances the animation on every frame until it ends (only when not looping).
  LaunchedEffect(animation) {
    // Sentinel for an unset origin; the first frame's timestamp becomes time zero.
    var startFrameTimeNanos = Long.MIN_VALUE

    while (true) {
      val endedOrCanceled = withFrameNanos { frameTimeNanos ->
        // Init the start frame nanos.
        if (startFrameTimeNanos == Long.MIN_VALUE) {
          startFrameTimeNanos = frameTimeNanos
        }
        val t = frameTimeNanos - startFrameTimeNanos
        // Nanoseconds to seconds, e.g. 1_500_000_000 ns gives 1.5 s.
        val nextFrameTimeInSeconds = t.toFloat() / 1_000_000_000L
        frameTimeInSeconds.value =
          when {
            // Clamped so the final frame is exactly duration, which the equality check below
            // relies on.
            nextFrameTimeInSeconds >= animation.duration -> {
              // Restart timing from the next frame.
              startFrameTimeNanos = Long.MIN_VALUE
              animation.duration
            }
            else -> nextFrameTimeInSeconds
          }

        // Break out condition: the last frame was reached and the animation does not loop.
        frameTimeInSeconds.value == animation.duration && !loop
      }
      // Looping playback only stops when the effect is cancelled by leaving composition or by a
      // new animation.
      if (endedOrCanceled) {
        break
      }
    }
  }
}
