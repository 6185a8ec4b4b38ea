package com.jetbrains.toolbox

/** A point on the screen, in pixels. */
data class Point(val x: Int, val y: Int) {
    companion object {
        /** Also stands for an unknown location. */
        val zero = Point(0, 0)
    }
}
