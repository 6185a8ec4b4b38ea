/*
 * Keeps one observable enterprise config, chosen from an admin-level file or, failing that, a
 * user-level file, both read through the storage. The constructor picks the starting value with
 * admin taking precedence. After that, watchConfigFilesForChanges re-reads changed files, and
 * acceptConfigFromLink and leaveOrganization change the user side directly. Every path writes the
 * private mutable flow, and readers observe it through the read-only config view. While an
 * admin-level config is active, user file events, accepting a config from a link and leaving the
 * organization all leave the value unchanged.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.seconds

/**
 * Orchestrates the enterprise config around [EnterpriseMachineConfigStorage].
 */
class EnterpriseConfigManagerImpl(
    private val enterpriseMachineConfigStorage: EnterpriseMachineConfigStorage,
    private val coroutineScope: CoroutineScope,
) : EnterpriseConfigManager {

    /**
     * Null means enterprise mode is off: neither file yielded a config, or a later change cleared
     * it.
     */
    private val _config: MutableStateFlow<EnterpriseConfig?>

    override val config: StateFlow<EnterpriseConfig?>

    init {
        // The user file is read only when the admin read returns null, so with both files present
        // the admin config wins and the user file is not touched at startup.
        val initialConfig = when (val adminConfig = tryReadAdminConfig()) {
            null -> when(val userConfig = tryReadUserConfig()) {
                null -> null
                else -> EnterpriseConfig(
                    machineConfig = userConfig,
                    isAdminLevel = false,
                    configPath = enterpriseMachineConfigStorage.userConfigPath,
                )
            }
            else -> EnterpriseConfig(
                machineConfig = adminConfig,
                isAdminLevel = true,
                configPath = enterpriseMachineConfigStorage.adminConfigPath,
            )
        }
        _config = MutableStateFlow(initialConfig)
        // Outside code gets a read-only view, so only this class can change the value.
        config = _config.asStateFlow()
    }

    /**
     * Logs only on a non-null result; callers treat null as no admin config.
     */
    private fun tryReadAdminConfig(): TbeMachineConfig? {
        return enterpriseMachineConfigStorage.readAdminConfig()?.also {
            Logger.info("Enabling the admin enterprise config at ${enterpriseMachineConfigStorage.adminConfigPath}")
        }
    }

    /**
     * Same as the admin reader but for the user path; null means no user config.
     */
    private fun tryReadUserConfig(): TbeMachineConfig? {
        return enterpriseMachineConfigStorage.readUserConfig()?.also {
            Logger.info("Enabling the user enterprise config at ${enterpriseMachineConfigStorage.userConfigPath}")
        }
    }

    /**
     * The collector runs in coroutineScope, so it stops only when that scope is cancelled.
     */
    override fun watchConfigFilesForChanges(filewatcher: FileSystemWatcher) {
        val userConfigFile = enterpriseMachineConfigStorage.userConfigPath
        val adminConfigFile = enterpriseMachineConfigStorage.adminConfigPath
        filewatcher.watch(userConfigFile, adminConfigFile)
        // Files changed during a 1-second burst are remembered and each is re-read once after it,
        // admin first. collectLatest cancels handling of an older event when a newer one arrives.
        val changedFiles = mutableSetOf<Any?>()
        coroutineScope.launch {
            filewatcher.events
                // Only care about 2 files
                .filter { it.file == adminConfigFile || it.file == userConfigFile }
                .onEach { synchronized(changedFiles) { changedFiles.add(it.file) } }
                // Coalesce bursts of file events before re-reading the configs
                .debounce(1.seconds)
                .collectLatest { _ ->
                    val files = synchronized(changedFiles) { changedFiles.toSet().also { changedFiles.clear() } }
                    // Admin is always handled before user. For example, if both files changed and
                    // the admin file now parses, the admin branch sets an admin-level config and
                    // the user branch then skips.
                    for (file in listOf(adminConfigFile, userConfigFile).filter { it in files }) {
                    // This is read anew for each file rather than once per batch, so the user
                    // branch sees what the admin branch just set.
                    val oldConfig = config.value

                    when (file) {
                        adminConfigFile -> {
                            val adminConfig = tryReadAdminConfig()
                            // A readable admin config replaces any current value. When it is
                            // unreadable and the current config was user-level or null, the value
                            // is left as it was.
                            if (adminConfig != null) {
                                _config.value = EnterpriseConfig(
                                    machineConfig = adminConfig,
                                    isAdminLevel = true,
                                    configPath = adminConfigFile,
                                )
                            } else if(oldConfig.isAdminLevelConfig()){
                                // If an admin provided config was present
                                // and if no more admin-level config now
                                // => disable enterprise mode
                                _config.value = null
                            }
                        }
                        userConfigFile -> {
                            if (!oldConfig.isAdminLevelConfig()) {
                                // Never react to user config changes if admin level config is used.
                                val userConfig = tryReadUserConfig()
                                // A missing or unreadable user file clears the config and turns
                                // enterprise mode off.
                                _config.value = if (userConfig != null) {
                                    EnterpriseConfig(
                                        machineConfig = userConfig,
                                        configPath = userConfigFile,
                                        isAdminLevel = false

                                    )
                                } else {
                                    null
                                }
                            }
                        }
                    }
                    }
                }
        }
    }

    /**
     * The in-memory value is set before the file is saved, so collectors of config see the new
     * organization at once.
     */
    override suspend fun acceptConfigFromLink(newConfig: ToolboxEnterpriseMachineConfigSuggestion) {
        val oldConfig = config.value
        if (oldConfig.isAdminLevelConfig()) {
            Logger.warn("Accepting a user enterprise config has no effect due to the presence of the admin config at ${oldConfig?.configPath}")
            return
        }
        Logger.info("Accepted a new user enterprise config")
        // Update directly rather than waiting for the file watcher to pick up the saved file
        _config.value = EnterpriseConfig(
            machineConfig = newConfig.config,
            isAdminLevel = false,
            configPath = enterpriseMachineConfigStorage.userConfigPath
        )
        // If the watcher is running, this save can raise a user-file event that re-reads the same
        // config.
        enterpriseMachineConfigStorage.saveUserConfig(newConfig.config)
    }

    override suspend fun leaveOrganization() {
        val oldConfig = config.value
        if (oldConfig.isAdminLevelConfig()) {
            Logger.error("Cannot leave organization when using admin config from ${oldConfig?.configPath}")
            return
        }
        // This is captured before clearing and is used only for the log line.
        val tbeServerUrl = config.value?.machineConfig?.tbeServerUrl
        Logger.info("Leaving organization $tbeServerUrl")
        // The file is removed first; a resulting watcher event would also land on null through the
        // user branch.
        enterpriseMachineConfigStorage.removeUserConfig()
        _config.value = null
    }
}
