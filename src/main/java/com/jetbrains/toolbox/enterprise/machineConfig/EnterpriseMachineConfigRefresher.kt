/*
 * Refreshes a non-admin enterprise machine config by fetching the server's current version,
 * merging it into the existing config and saving the result only if something changed. Control
 * runs from the config manager's current value to the downloader, then through the factory's
 * merge, then to storage. It returns without action when there is no config, the config is
 * admin-level, or the download or parse fails.
 */
package com.jetbrains.toolbox.enterprise.machineConfig

import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import org.tinylog.kotlin.Logger

class EnterpriseMachineConfigRefresher(
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseMachineConfigDownloader: EnterpriseMachineConfigDownloader,
    private val enterpriseMachineConfigStorage: EnterpriseMachineConfigStorage,
) {

    suspend fun refreshMachineConfig() {

        val enterpriseConfig = enterpriseConfigManager.config.value ?: return

        if (enterpriseConfig.isAdminLevel) {
            return
        }

        val existingMachineConfig = enterpriseConfig.machineConfig

        Logger.info("Refreshing machine config")

        // All trailing slashes are trimmed, so a server URL ending in one or more slashes still
        // yields a single slash before api/machine-config.
        val machineConfigUrl = existingMachineConfig.tbeServerUrl.trimEnd('/') + "/api/machine-config"

        val result = enterpriseMachineConfigDownloader.downloadMachineConfig(machineConfigUrl)

        if (result !is EnterpriseMachineConfigDownloader.Result.Success) {
            return
        }

        val receivedMachineConfig = result.config
        // The received config is merged into the existing one rather than replacing it.
        val mergedMachineConfig = with(TbeMachineConfigFactory) { existingMachineConfig.mergeWith(receivedMachineConfig) }

        // An equality check skips the save when the merge changes nothing.
        if (mergedMachineConfig != existingMachineConfig) {
            Logger.info("Finished machine config refresh. Changes are detected. Trying to save the updated config")
            enterpriseMachineConfigStorage.saveUserConfig(mergedMachineConfig)
        } else {
            Logger.info("Finished machine config refresh. No changes are detected.")
        }
    }
}
