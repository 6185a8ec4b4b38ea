package com.jetbrains.toolbox.common.formatting

import java.math.BigDecimal
import java.math.RoundingMode

private val units = listOf("B", "KB", "MB", "GB", "TB", "PB", "EB")

/**
 * Formats a byte count in binary units (1 KB = 1024 B) with at most [decimals] digits after the
 * point, trailing zeros dropped: 1536 gives "1.5 KB", 8589934592 gives "8 GB".
 */
fun Long.humanFileSize(decimals: Int = 1): String {
    var value = BigDecimal.valueOf(this)
    var unit = 0
    val step = BigDecimal.valueOf(1024)
    while (value.abs() >= step && unit < units.lastIndex) {
        value = value.divide(step)
        unit++
    }
    return "${value.setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()} ${units[unit]}"
}

@JvmName("humanFileSizeOf")
fun humanFileSize(bytes: Long, decimals: Int = 1): String = bytes.humanFileSize(decimals)
