package org.jetbrains.crystal.animations

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Image

internal class GifAnimation(private val codec: Codec) {
    private val bitmap = Bitmap()

    init {
        bitmap.allocPixels(codec.imageInfo)
    }

    // Frame durations converted from milliseconds to nanoseconds
    private val durations = codec.framesInfo.map { it.duration * 1000000L }
    /**
     * Must be nonzero, because update takes the elapsed time modulo this value.
     */
    private val totalDuration = durations.sum()

    /**
     * -1 means not started; the first update becomes time zero.
     */
    private var startTime: Long = -1L

    private var lastFrame: Int = 0
    private var lastDuration: Long = 0L

    /**
     * Held as Compose state, so a change redraws the canvas that reads it.
     */
    var frame by mutableStateOf(0)

    fun update(nanoTime: Long) {
        if (startTime == -1L) {
            startTime = nanoTime
        }

        frame = frameOf((nanoTime - startTime) % totalDuration)
    }

    /**
     * Scans forward from the cached frame, or from the first frame after a wrap, and keeps the
     * running start time. If no frame covers time, it resets the cache and returns 0.
     */
    private fun frameOf(time: Long): Int {
        if (time < lastDuration) {
            lastFrame = 0
            lastDuration = 0L
        }
        var duration = lastDuration
        for (frame in lastFrame until durations.size) {
            if (duration + durations[frame] > time) {
                lastFrame = frame
                lastDuration = duration

                return lastFrame
            }

            duration += durations[frame]
        }

        lastFrame = 0
        lastDuration = 0L

        return 0
    }

    fun draw(canvas: Canvas) {
        // Every draw decodes into the same reused bitmap.
        codec.readPixels(bitmap, frame)

        canvas.drawImage(Image.makeFromBitmap(bitmap), 0f, 0f)
    }
}
