/*
 * Holds the feed's description of an IntelliJ-based tool, a serializable value in which every
 * string, including those inside the sets, is decoded through the interning serializer.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

/**
 * Only directoryPatterns and flavors have defaults, so feed input may omit those two and must
 * supply the other properties.
 */
@Serializable
data class IntelliJToolProperties(
    val productCode: IntelliJProductCode,
    @Serializable(FeedInterningStringSerializer::class)
    val shellScriptName: String?,
    val directoryPatterns: Set<@Serializable(FeedInterningStringSerializer::class) String> = emptySet(),
    val recentProjectsFilenames: Set<@Serializable(FeedInterningStringSerializer::class) String>,
    private val showSingleProject: Boolean,
    val flavors: Collection<Flavor> = listOf()
)
