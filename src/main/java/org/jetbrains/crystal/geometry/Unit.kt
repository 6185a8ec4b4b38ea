package org.jetbrains.crystal.geometry

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 1 unit = 8 px on 1x scale
 */
inline val Int.unit: Dp
    get() = (this * 8).dp

/**
 * Fractional units scale the same way, for example 1.5.unit is 12.dp.
 */
inline val Double.unit: Dp
    get() = (this * 8).dp

/** The same units called as functions: getUnit(1.5) and 1.5.getUnit() are 1.5.unit. */
@JvmName("unitOf") fun getUnit(value: Number): Dp = (value.toDouble() * 8).dp
@JvmName("unitOfReceiver") fun Number.getUnit(): Dp = getUnit(this)
