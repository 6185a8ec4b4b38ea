/*
 * Keeps one state flow of tool descriptions per environment, merging the local tool manager with
 * those reached through each provider's environments. The init block starts collecting local tools
 * and, for every emitted provider list, launches environment collection per provider, then prunes
 * states of vanished providers. Environment and raw-interface changes restart collection via
 * collectLatest, and retain calls drop stale entries. Both getTools overloads derive read-only
 * views from the shared states flow.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/**
 * Merges local [ToolStateManager] with remote ones from remote [DevEnvironmentProvider]s
 */
class RemoteToolStateAggregator(
    private val providerManager: DevEnvironmentManager,
    private val localToolStateManager: ToolStateManager,
    private val coroutineScope: CoroutineScope
) : ToolStateAggregator {

    /**
     * Environment id to (channel to tool) map, the one source both getTools views derive from;
     * every write goes through update so concurrent collectors merge atomically.
     */
    internal val states = MutableStateFlow<Map<DevEnvironmentId, Map<ChannelId, ToolDescription>>>(emptyMap())

    /**
     * At most one environment-collection job per provider id, so re-collecting a provider replaces
     * its earlier job.
     */
    private val providerJobs = ConcurrentHashMap<DevEnvironmentProviderId, Job>()

    init {
        collectLocalStates()
        coroutineScope.launch {
            providerManager.providers.collectLatest { providers ->
                providers.forEach { provider ->
                    collectEnvironments(provider)
                }
                // Runs after the collections are launched and removes states whose providerId is
                // not in the newest list.
                retainProviders(providers.map { it.id }.toSet())
            }
        }
    }

    /**
     * Flattens the nested map, e.g. {e1: {c1: A, c2: B}} becomes {(e1, c1): A, (e1, c2): B}.
     */
    override suspend fun getTools(): StateFlow<Map<Pair<DevEnvironmentId, ChannelId?>, ToolDescription>> = states.mapState {
        buildMap<Pair<DevEnvironmentId, ChannelId?>, ToolDescription> {
            it.forEach { (env, tools) ->
                tools.forEach { (channel, state) ->
                    put(env to channel, state)
                }
            }
        }
    }

    override suspend fun getTools(environmentId: DevEnvironmentId): StateFlow<Map<ChannelId?, ToolDescription>> = states.mapState {
        buildMap<ChannelId?, ToolDescription> {
            // An unknown environment id yields an empty map, not null.
            it[environmentId]?.forEach { (channel, state) ->
                put(channel, state)
            }
        }
    }

    private fun collectLocalStates() {
        coroutineScope.launch {
            localToolStateManager.getOrderedTools().collectLatest {
                // Replaces the whole local entry on each emission, so removed tools disappear too.
                states.update { s -> s + (DevEnvironmentId.local to it.toMap()) }
            }
        }

    }

    internal fun collectEnvironments(provider: DevEnvironmentProvider) {
        val job = provider.coroutineScope.launch {
            provider.environments.collectLatest {
                // A null environment list is skipped and leaves existing states untouched.
                if (it == null) return@collectLatest
                // Drops states of this provider's environments missing from the new list before
                // collecting the current ones.
                retainEnvironments(provider.id, it.map { it.id.environmentId }.toSet())
                // Waits for all per-environment collectors; a newer list cancels this scope and
                // with it every child collector.
                coroutineScope {
                    it.forEach {
                        launch { collectStates(it) }
                    }
                }
            }
        }
        // Cancels the job a previous call stored for the same provider.
        providerJobs.put(provider.id, job)?.cancel()
    }

    internal suspend fun collectStates(environment: DevEnvironment) {
        environment.rawInterfaces.collectLatest { ri ->
            if (ri == null) return@collectLatest

            coroutineScope {
                // Created inside the inner scope, which collectLatest cancels once a newer raw
                // interface arrives.
                val localToolStateManager: ToolStateManager = ri.getToolStateManager(this)

                localToolStateManager.getOrderedTools().collectLatest { tools ->
                    states.update { s ->
                        s + (environment.id to tools.toMap())
                    }
                }
            }

        }
    }

    private fun retainEnvironments(provider: DevEnvironmentProviderId, environments: Set<String>) {
        states.update {
            it.filterKeys {
                // Entries of other providers are kept regardless of the given set.
                it.providerId != provider || environments.contains(it.environmentId)
            }
        }
    }

    internal fun retainProviders(providers: Set<DevEnvironmentProviderId>) {
        states.update {
            it.filterKeys {
                providers.contains(it.providerId)
            }
        }
    }
}
