/*
 * Passes enterprise VM options through each handling strategy in iteration order, giving each
 * strategy the previous one's result plus the same existing options.
 */
package com.jetbrains.toolbox.enterprise.vmoptions

import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOption

class EnterpriseVmOptionsPreprocessor(
    private val customVmOptionsHandlingStrategies: Iterable<CustomVmOptionHandlingStrategy>
) {
    fun process(
        enterpriseVmOptions: List<EnterpriseVmOption>,
        existingVmOptions: List<VmOption>,
        existingEnterpriseVmOptions: List<EnterpriseVmOption>,
    ): List<EnterpriseVmOption> {
        // With no strategies, the input list comes back unchanged.
        return customVmOptionsHandlingStrategies.fold(enterpriseVmOptions) { acc, strategy ->
            strategy.process(acc, existingVmOptions, existingEnterpriseVmOptions)
        }
    }
}
