package com.jetbrains.toolbox

/** A point on the screen, in pixels. */
data class Point(val x: Int, val y: Int) {
    companion object {
        /** Stands for "location unknown". */
        val zero = Point(0, 0)
    }
}
