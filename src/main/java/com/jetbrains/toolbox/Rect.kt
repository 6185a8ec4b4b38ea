package com.jetbrains.toolbox

/** A screen rectangle by its edges; [right] and [bottom] are exclusive. */
data class Rect(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    constructor(origin: Point, size: Size) : this(origin.x, origin.y, origin.x + size.width, origin.y + size.height)

    val width: Int get() = right - left
    val height: Int get() = bottom - top
}
