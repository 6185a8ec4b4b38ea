package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.BuildNumber
import kotlinx.serialization.Serializable

@Serializable
data class BuildFilter(private val builds: Set<BuildNumber>? = null) {
    // A filter without a build set matches every build
    fun matches(build: BuildNumber): Boolean = builds == null || builds.contains(build)

    /**
     * Prints "null" for a filter built without a build set, which matches every build.
     */
    override fun toString(): String = builds.toString()
}
