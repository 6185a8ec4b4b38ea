/*
 * An inline, serializable wrapper that holds a process id as a Long.
 */
package com.jetbrains.toolbox.interop

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class Pid(val pid: Long)
