package org.jetbrains.crystal.testing

import androidx.compose.runtime.compositionLocalOf

/**
 * Reads false wherever no provider supplies a value.
 */
val LocalTestingEnvironment = compositionLocalOf { false }

/** The same local under the name some callers use. */
@get:JvmName("localTestingEnvironmentAlias")
val localTestingEnvironment get() = LocalTestingEnvironment
