package com.jetbrains.toolbox

/** A width and height, in pixels. */
data class Size(val width: Int, val height: Int)
