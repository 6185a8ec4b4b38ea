/*
 * Presents a CodeCanvas dev environment as an environment view with a one-entry IDE list, a
 * project list derived from the environment's configuration, and agent and host-tunnel
 * connections. Both connection providers share a per-instance user ID and call back into
 * fetchRdConnectionInfo, which waits until the environment's state flow reports "Active" before
 * requesting connection data through the actions object. The project list is computed once from
 * the environment value at construction and replaced whenever updateProjects is called with a
 * newer DevEnv.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.api.remoteDev.environments.AgentConnectionBasedEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.CachedIdeStub
import com.jetbrains.toolbox.api.remoteDev.environments.CachedProjectStub
import com.jetbrains.toolbox.api.remoteDev.environments.ManualEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.PortForwardingCapableEnvironmentContentsView
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * Contents view of a CodeCanvas dev environment
 */
class CodeCanvasContentsView(
    private val devEnv: StateFlow<DevEnv>,
    private val actions: SpaceportActions,
    private val account: SpaceportAccount,
    private val logger: Logger,
    agentDistribution: AgentDistributionProvider,
    pluginScope: CoroutineScope,
) : AgentConnectionBasedEnvironmentContentsView,
    ManualEnvironmentContentsView,
    PortForwardingCapableEnvironmentContentsView
{

    /**
     * User ID used in connections: the current environment ID followed by a random 4-character suffix
     */
    private val userId = run {
        // The pool has 36 characters, so there are 36^4 = 1,679,616 possible suffixes; an
        // environment with ID "abc" yields something like "abc-x7k2".
        val pool = ('a'..'z') + ('0'..'9')
        val randomString = (1..4).map { pool.random() }.joinToString("")
        devEnv.value.id + "-" + randomString
    }

    // Both providers get the same userId and the same fetch function, so agent and tunnel
    // connections identify as the same user and both wait for the environment to become active.
    private val agentConnectionProvider = SpaceportAgentConnectionProvider(pluginScope, agentDistribution, logger, userId, ::fetchRdConnectionInfo)
    private val hostTunnelConnectorProvider = SpaceportHostTunnelConnectorProvider(pluginScope, logger, userId, ::fetchRdConnectionInfo)

    // The single stub is built from the environment value at construction; this flow is not
    // reassigned anywhere in this class, unlike projectListState.
    override val ideListState: StateFlow<LoadableState<List<CachedIdeStub>>> = SingleStateFlow<LoadableState<List<CachedIdeStub>>>(LoadableState.Value(listOf(object : CachedIdeStub
    {
        val productCode = IdeConnectionHelper.getProductCode(devEnv.value.ideType.toolboxId, devEnv.value.ideVersionDetails.build)

        override val isRunning: Boolean? = null
    })))

    // Starts from the environment value at construction; updateProjects replaces it later.
    override val projectListState = MutableStateFlow<LoadableState<List<CachedProjectStub>>>(LoadableState.Value(getProjects(devEnv.value)))

    override fun getAgentConnectionHandle(redeploy: Boolean): AgentConnectionHandle = agentConnectionProvider.createAgentConnection(redeploy)

    override val supportsRedeploy: Boolean
        get() = true

    private fun getProjectsFromRepos(env: DevEnv): List<CachedProjectStub> {
        return env.vcsData.repositories.map { repo: Repository ->
            object : CachedProjectStub {
                override val path = "/mnt/jetbrains/work/${repo.name}"
                override val name = repo.name
                // Prefers the branch, then the commit, then "default", so a repository with only a
                // commit recorded shows that commit.
                override val location = (repo.status?.branch ?: repo.status?.commit) ?: "default"
            }
        }
    }
    
    // Matches a VCS repository to the connection by name. If a matching status exists but has
    // neither branch nor commit, the result is "default" even when the connection has a
    // defaultBranch, which is used only when no status is found.
    private fun VcsData.currentBranch(
        repo: RepoConnectionWithBranch
    ): String {
        val foundRepo = repositories
            .firstOrNull { vcsRepo -> vcsRepo.name == repo.connection.name }
        
        val status = foundRepo?.status
        
        return if (status != null) {
            status.branch ?: status.commit ?: "default"
        } else {
            repo.defaultBranch ?: "default"
        }
    }

    private fun getProjects(env: DevEnv): List<CachedProjectStub>
    {

        // An environment pending deletion has no projects
        if(env.delayedDeletion != null) return listOf()
        
        val repoConnections = env.configurationSource.devConfiguration.repoConnections ?: run {
            // no repo connection information: fall back to raw repositories
            return getProjectsFromRepos(env)
        }
        
        val projectRoots = env.configurationSource.devConfiguration.projectRoots

        // A null or empty projectRoots falls back to raw repositories, but roots whose
        // externalRepoId matches no connection are dropped, so if none match the result is an
        // empty list, not the fallback.
        return projectRoots?.takeIf { it.isNotEmpty() }?.mapNotNull { projectRoot ->
            val repoConnection = repoConnections.firstOrNull { repoConnection ->
                repoConnection.connection.id == projectRoot.externalRepoId
            } ?: return@mapNotNull null


            val repoName = repoConnection.connection.name

            object : CachedProjectStub {
                /**
                 * For example, repository "app" with root path "server" gives
                 * "/mnt/jetbrains/work/app/server".
                 */
                override val path = "/mnt/jetbrains/work/${repoName}/${projectRoot.path}"
                override val name = repoName
                override val location = env.vcsData.currentBranch(repoConnection)
            }
        } ?: getProjectsFromRepos(env)
    }

    override fun getHostTunnelConnector(): HostTunnelConnector = hostTunnelConnectorProvider.createConnector()

    private suspend fun fetchRdConnectionInfo(connectionLogPrefix: String): RdConnectionInfo {
        // Checking the current value first lets an already active environment skip suspension;
        // otherwise first() suspends until a value with state "Active" arrives.
        val currentState = devEnv.value.state
        if(currentState != "Active") {
            logger.info("$connectionLogPrefix Environment is in state $currentState, waiting for it to become active")
            devEnv.first { it.state == "Active" }
            logger.info("$connectionLogPrefix Environment is now active")
        }


        // Failures are logged with the caller's prefix and then rethrown unchanged, so the caller
        // still receives the original exception.
        val res = try {
            actions.fetchDevEnvConnectionData(account, devEnv.value.id).getOrThrow()
        } catch(err: Exception) {
            logger.error(err,"$connectionLogPrefix Failed to get connection info")
            throw err
        }
        // A successful but null result is turned into a generic exception instead of being
        // returned.
        return res ?: throw Exception("No connection data")
    }

    // Applies the same rules as at construction; assigning the value publishes the new list to
    // collectors of projectListState.
    fun updateProjects(env: DevEnv) {
        val projects: LoadableState<List<CachedProjectStub>> = LoadableState.Value(getProjects(env))
        this.projectListState.value = projects
    }
}
