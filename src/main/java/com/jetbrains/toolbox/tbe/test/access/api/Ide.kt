/*
 * Serializable record pairing an IDE identifier with its display name.
 */
package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable

@Serializable
data class Ide(val id: IdeId, val name: String)
