/*
 * Serializable inline wrapper that gives a project identifier string its own distinct type.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class ProjectId(val id: String)
