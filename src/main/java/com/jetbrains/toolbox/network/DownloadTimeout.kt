/*
 * Sets the default network download timeout to ten minutes.
 */
@file:JvmName("DownloadManagerImplKt")

package com.jetbrains.toolbox.network

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

val DEFAULT_DOWNLOAD_TIMEOUT: Duration = 10.toDuration(DurationUnit.MINUTES)
