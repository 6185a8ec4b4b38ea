/*
 * Keeps the registered environment providers in a state flow and reports usage statistics about
 * them. Adding a provider appends it to the list. Removing a provider drops the first matching
 * entry and then closes that provider, so a provider is closed only if it was registered. At
 * construction, a statistics task is scheduled. Each run logs one record per provider and one per
 * environment that exposes raw interfaces.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

class DevEnvironmentManagerImpl(
    override val uiDialogsHandler: GatewayUiDialogsHandler,
    private val statisticsManager: StatisticsManager,
) : DevEnvironmentManager {

    /**
     * Each change stores a new list rather than mutating the old one, so observers of providers
     * see every update.
     */
    private val _providers = MutableStateFlow<List<DevEnvironmentProvider>>(emptyList())
    override val providers: StateFlow<List<DevEnvironmentProvider>> = _providers.asStateFlow()

    init {
        statisticsManager.scheduleStateCollectionTask {
            reportStatistics()
        }
    }

    private suspend fun reportStatistics() {
        coroutineScope {
            _providers.value.forEach { provider ->
                statisticsManager.logger.logVararg(Fus.States.RemoteDev.pluginStatistics) {
                    pluginId = provider.id.id
                    // Records 1 when the provider offers an account field and 0 otherwise, not a
                    // count of accounts.
                    accounts = (if (provider.accountDropDown() == null) 0 else 1)
                }

                provider.environments.value?.forEach { env ->
                    env.rawInterfaces.value?.let { rawInterfaces ->
                        val installedTools = rawInterfaces.getToolSettingsManager(this).getCompactSettings().value.size
                        val projectsCount = rawInterfaces.projectManipulationService.getProjectsCount()
                        statisticsManager.logger.logVararg(Fus.States.RemoteDev.environmentStatistics) {
                            pluginId = provider.id.id
                            setEnvironmentId(env.id.environmentId)
                            this.installedTools = installedTools
                            recentProjects = projectsCount
                        }
                    }
                }
            }
        }
    }

    override fun addProvider(provider: DevEnvironmentProvider) {
        _providers.update {
            it + provider
        }
    }

    override fun removeProvider(provider: DevEnvironmentProvider) {
        var removed = false
        _providers.update {
            val mutableList = it.toMutableList()
            // update may rerun this lambda when writes race, so removed reflects only the attempt
            // that was finally applied.
            removed = mutableList.remove(provider)
            mutableList
        }
        if (removed) {
            try {
                provider.close()
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                Logger.error(t)
            }
        }
    }

}
