/*
 * Declares a shared top-level duration constant of one hour.
 */
package com.jetbrains.toolbox

import kotlin.time.Duration.Companion.hours

val BACKGROUND_TASK_PERIOD = 1.hours
