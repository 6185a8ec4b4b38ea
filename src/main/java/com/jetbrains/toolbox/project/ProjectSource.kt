/*
 * Marker type for project sources; sealed, so kotlinx.serialization can serialize its subtypes
 * polymorphically.
 */
package com.jetbrains.toolbox.project

import kotlinx.serialization.Serializable

@Serializable
sealed interface ProjectSource
