/*
 * Turns an enum constant's name into lowercase words, SKIP_UPDATE becoming "skip update".
 */
@file:JvmName("FusEnumsKt")

package com.jetbrains.toolbox.fus

internal fun <T : Enum<T>> Enum<T>.toSpaceCase(): String =
  name.replace('_', ' ').lowercase()
