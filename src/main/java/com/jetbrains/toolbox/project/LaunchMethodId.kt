/*
 * Wraps a launch method's string identifier; serialization encodes it as that plain string.
 */
package com.jetbrains.toolbox.project

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class LaunchMethodId(val id: String)
