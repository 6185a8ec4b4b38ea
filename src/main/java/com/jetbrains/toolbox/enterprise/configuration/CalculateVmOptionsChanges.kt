/*
 * Computes the VM options changes for one tool instance by passing the instance, the vmOptions
 * from its ToolV2 option and the config path to the reconfigurator's
 * enterpriseVmOptionsChangesCalculator.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

internal class CalculateVmOptionsChanges(
    private val reconfigurator: EnterpriseToolsReconfigurator,
    private val toolInstance: ToolInstance,
    private val option: ToolV2,
    private val configPath: Path,
) {

    /**
     * Holds no result between calls, so each call runs calculateChanges again with the same three
     * inputs.
     */
    suspend fun calculate(): EnterpriseVmOptionsChangesCalculator.Result =
        reconfigurator.enterpriseVmOptionsChangesCalculator.calculateChanges(
            toolInstance,
            option.vmOptions,
            configPath
        )
}
