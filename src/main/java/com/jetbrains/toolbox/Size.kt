package com.jetbrains.toolbox

data class Size(val width: Int, val height: Int)
