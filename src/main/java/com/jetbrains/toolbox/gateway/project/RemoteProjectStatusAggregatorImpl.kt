/*
 * Merges per-project tool statuses into one state flow keyed by environment, then exposes
 * flattened views of it; the local machine and every environment of every provider each contribute
 * an entry. The init block starts a collector for local statuses and another that reacts to each
 * new provider list. For every provider in that list, an environment collector is started, and
 * entries of providers no longer listed are dropped. Each environment collector launches one
 * status collector per environment and drops environments that disappeared. All writes go through
 * statuses.update, so concurrent collectors do not overwrite each other's entries.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RemoteProjectStatusAggregatorImpl(
    private val providerManager: DevEnvironmentManager,
    private val localToolProcessManager: ToolProcessManager,
    private val coroutineScope: CoroutineScope,
) : RemoteProjectStatusAggregator {
    /**
     * Keyed first by environment id and then by project id; the local machine's entry uses
     * DevEnvironmentId.local.
     */
    internal val statuses =
        MutableStateFlow<Map<DevEnvironmentId, Map<ProjectId, ProjectStatus>>>(emptyMap())

    /**
     * Holds one running environment collector per provider id, so a provider listed again has its
     * earlier collector cancelled.
     */
    private val environmentJobs = java.util.concurrent.ConcurrentHashMap<DevEnvironmentProviderId, Job>()

    override val statusPerProject: StateFlow<Map<ProjectId, ProjectStatus>> =
        statuses
            .mapState {
                buildMap {
                    // If two environments report the same project id, the one iterated later
                    // overwrites the earlier status.
                    for ((_, projectStatuses) in it) {
                        for ((projectId, status) in projectStatuses) {
                            put(projectId, status)
                        }
                    }
                }
            }

    /**
     * An environment with no entry yields an empty map.
     */
    override fun statusPerProject(enviromentId: DevEnvironmentId): StateFlow<Map<ProjectId, ProjectStatus>> =
        statuses
            .mapState {
                buildMap {
                    for ((eId, projectStatuses) in it) {
                        for ((projectId, status) in projectStatuses) {
                            if (eId == enviromentId) {
                                put(projectId, status)
                            }
                        }
                    }
                }
            }

    init {
        collectLocalStatuses()

        coroutineScope.launch {
            providerManager.providers.collectLatest { providers ->
                for (provider in providers) {
                    collectEnvironments(provider)
                }
                // Drops every status entry whose provider id is missing from the new list.
                retainProviders(providers.map { it.id }.toSet())
            }
        }
    }

    internal fun collectEnvironments(provider: DevEnvironmentProvider) {
        // put returns the job previously stored for this provider, which is cancelled only after
        // the new job is registered.
        environmentJobs.put(provider.id, provider.coroutineScope.launch {
            provider.environments.collectLatest { environments ->
                environments ?: return@collectLatest
                // Makes the per-environment collectors children of this emission, so collectLatest
                // cancels them all when a new list arrives.
                coroutineScope {

                for (environment in environments) {
                    launch {
                        collectStatuses(environment)
                    }
                }

                // Runs right after the launches, without waiting for any status; it removes only
                // this provider's environments that are absent from the new list.
                retainEnvironments(
                    providerId = provider.id,
                    environments = environments.map { it.id.environmentId }.toSet()
                )
                }
            }
        })?.cancel()
    }

    private fun collectLocalStatuses() {
        coroutineScope.launch {
            localToolProcessManager.getStatusPerProject().collectLatest { status ->
                statuses.update {
                    it +
                            (DevEnvironmentId.local to status)
                }
            }
        }
    }

    /**
     * Suspends until the environment's status flow completes or the caller is cancelled.
     */
    internal suspend fun collectStatuses(environment: DevEnvironment) =
        coroutineScope {
            environment.toolProcessManager.getStatusPerProject().collectLatest { status ->
                statuses.update {
                    it +
                            (environment.id to status)
                }
            }
        }

    internal fun retainProviders(providers: Set<DevEnvironmentProviderId>) =
        statuses.update { map ->
            map.filterKeys { environmentId -> environmentId.providerId in providers }
        }

    private fun retainEnvironments(providerId: DevEnvironmentProviderId, environments: Set<String>) =
        statuses.update { map ->
            map.filterKeys { id -> id.providerId != providerId || id.environmentId in environments }
        }


    val toolStatusPerChannel: StateFlow<Map<ChannelId, ToolStatus>> =
        SingleStateFlow(emptyMap())

}
