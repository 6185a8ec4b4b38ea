package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class ToolFilter(val toolFilters: Map<ApplicationType, BuildFilter>) {
    fun isEmpty() : Boolean = toolFilters.isEmpty()

    /**
     * A type with no entry never matches, so an empty filter matches nothing.
     */
    fun matches(applicationType: ApplicationType, build: String) = toolFilters[applicationType]?.matches(build) ?: false
}
