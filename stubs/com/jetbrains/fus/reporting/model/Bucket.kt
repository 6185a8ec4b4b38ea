// Stand-in for com.jetbrains.fus.reporting.model (not served by any registry here).
package com.jetbrains.fus.reporting.model

/** The bucket (0..255) that a user's id falls in; the same id always gives the same bucket. */
fun userIdToBucket(userId: String): Int = Math.floorMod(userId.hashCode(), 256)
