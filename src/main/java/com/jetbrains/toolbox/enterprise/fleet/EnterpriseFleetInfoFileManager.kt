/*
 * Keeps the enterprise Fleet info in step with the enterprise configuration. On construction it
 * launches a coroutine in the given scope that collects the config flow. It saves the executable
 * path and machine config path through the editor while a config is present, and removes the info
 * when the config becomes null.
 */
package com.jetbrains.toolbox.enterprise.fleet

import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class EnterpriseFleetInfoFileManager(
    enterpriseConfigManager: EnterpriseConfigManager,
    enterpriseFleetInfoFileEditor: EnterpriseFleetInfoFileEditor,
    executablePathProvider: ExecutablePathProvider,
    coroutineScope: CoroutineScope,
) {
    init {
        coroutineScope.launch {
            // collectLatest cancels an unfinished save or remove when a newer config arrives, so
            // only the latest value's handling completes.
            enterpriseConfigManager.config.collectLatest { enterpriseConfig ->
                if (enterpriseConfig != null) {
                    enterpriseFleetInfoFileEditor.saveEnterpriseFleetInfo(
                        EnterpriseFleetInfo(
                            toolboxExecutablePath = executablePathProvider.absolutePath,
                            machineConfigPath = enterpriseConfig.configPath.toString()
                        )
                    )
                } else {
                    enterpriseFleetInfoFileEditor.removeEnterpriseFleetInfo()
                }
            }
        }
    }
}
