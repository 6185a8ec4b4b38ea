package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.ui.geometry.Offset

/** One segment of a perimeter (a line or an arc). */
public sealed class PerimeterSegment(
    public open val length: Float,
) {
    /** A straight segment between two [start] and [end] points (must have positive [length]). */
    public data class Line private constructor(
        val start: Offset,
        val end: Offset,
        override val length: Float,
    ) : PerimeterSegment(length) {

        public companion object {
            /**
             * The constructor is private, so build is the only way to get a Line; zero, negative
             * or NaN length returns null, and callers must handle it.
             */
            public fun build(start: Offset, end: Offset, length: Float): Line? = if (length > 0f) {
                Line(start, end, length)
            } else {
                null
            }
        }
    }

    /** A circular-arc segment (must have positive [length]). */
    public data class Arc private constructor(
        val center: Offset,
        val radius: Float,
        val startAngle: Float,
        val sweepAngle: Float,
        override val length: Float,
    ) : PerimeterSegment(length) {

        public companion object {
            /**
             * Same rule as Line.build: zero, negative or NaN length yields null, whatever the
             * radius or angles.
             */
            public fun build(
                center: Offset,
                radius: Float,
                startAngle: Float,
                sweepAngle: Float,
                length: Float,
            ): Arc? = if (length > 0f) {
                Arc(center, radius, startAngle, sweepAngle, length)
            } else {
                null
            }
        }
    }
}
