package com.jetbrains.toolbox.licensing

import kotlinx.serialization.Serializable

/**
 * Identifies license source
 */
@JvmInline
@Serializable
value class LicenseSource(val value: String)
