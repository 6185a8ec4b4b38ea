/*
 * Limits for SSH output dumps: the bounds of the cleanup delay and a cap on the number of files.
 */
package com.jetbrains.toolbox.gateway.ssh

import kotlin.time.Duration.Companion.minutes

private const val nonAlphanumericRegex = "\\W"

internal val minCleanupDelay = 1.minutes

internal val maxCleanupDelay = 2.minutes

internal val filesCountLimit = 60
