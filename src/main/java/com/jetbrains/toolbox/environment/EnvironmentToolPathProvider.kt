/*
 * Exposes the descriptor's tool locations as scan paths with their level counts, rebuilt from the
 * latest descriptor value on every read.
 */
package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import com.jetbrains.toolbox.tools.provider.PathToScan

class EnvironmentToolPathProvider(
    private val descriptorProvider: EnvironmentDescriptorProvider
) : LocalToolPathProvider {
    override val pathsToScan: List<PathToScan>
        get() = descriptorProvider.descriptor.value.tools.location.map { PathToScan(it.path, it.levels) }
}
