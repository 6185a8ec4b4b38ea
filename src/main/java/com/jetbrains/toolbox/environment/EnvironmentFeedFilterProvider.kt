/*
 * Turns the current environment descriptor's tool constraints into a feed filter, mapping each
 * tool type to a build filter for both the allowed and the disallowed lists.
 */
package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.feed.BuildFilter
import com.jetbrains.toolbox.feed.FeedFilter
import com.jetbrains.toolbox.feed.FeedFilterProvider
import com.jetbrains.toolbox.feed.ToolFilter

class EnvironmentFeedFilterProvider(
    private val environmentDescriptorProvider: EnvironmentDescriptorProvider
) : FeedFilterProvider {
    override suspend fun getFeedFilter(): FeedFilter? {
        val descriptor = environmentDescriptorProvider.descriptor.value
        val tools = descriptor.tools

        // If we don't have any information from the provider about allowed/disallowed,
        // we don't apply any filtering.
        if (tools.allowed == null && tools.disallowed.isEmpty()) return null

        // A null allowed list means no allow filter. A constraint without builds maps to
        // BuildFilter(null), and when a type repeats, associate keeps the last entry.
        val allowed = tools.allowed?.let { toolConstraints ->
            toolConstraints.associate { toolConstraint ->
                toolConstraint.type to
                        toolConstraint.builds?.toSet().let { BuildFilter(it) }
            }.let { ToolFilter(it) }
        }

        // When allowed is set, an empty disallowed list still yields an empty ToolFilter here.
        val disallowed = tools.disallowed.associate { toolConstraint ->
            toolConstraint.type to
                    toolConstraint.builds?.toSet().let { BuildFilter(it) }
        }.let { ToolFilter(it) }

        return FeedFilter(
            allowed,
            disallowed,
            null,
            false
        )
    }
}
