/*
 * Defines the 40-minute wait between timed license info downloads.
 */
package com.jetbrains.toolbox.licensing.jba

import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal val COOLDOWN_DURATION = 40.toDuration(DurationUnit.MINUTES)
