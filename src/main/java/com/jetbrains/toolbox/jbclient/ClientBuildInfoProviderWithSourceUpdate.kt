/*
 * Wraps another ClientBuildInfoProvider. Each non-null build it returns is also registered in
 * AvailableJBClientSource under the requested counterpart before being passed back, and null
 * results are not recorded.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.tools.model.ToolBuild

class ClientBuildInfoProviderWithSourceUpdate(
    private val clientBuildInfoProvider: ClientBuildInfoProvider,
    private val availableJBClientSource: AvailableJBClientSource
) : ClientBuildInfoProvider {

    override suspend fun getBuild(version: ToolCounterpart): ToolBuild? {
        return clientBuildInfoProvider.getBuild(version)?.also { build ->
            availableJBClientSource.addBuild(version, build)
        }
    }

}
