/*
 * Maps application types to build filters and checks builds against them.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.BuildNumber
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class ToolFilter(val toolFilters: Map<ApplicationType, BuildFilter>) {
    fun isEmpty() : Boolean = toolFilters.isEmpty()

    /**
     * Types absent from the map yield false.
     */
    fun matches(applicationType: ApplicationType, build: BuildNumber) = toolFilters[applicationType]?.matches(build) ?: false
}
