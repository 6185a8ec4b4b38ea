package com.jetbrains.toolbox.api.remoteDev.environments

import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentSettings
import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/** How the application reaches the contents (tools, projects) of an environment. */
interface EnvironmentContentsView {
    /** Whether the application may deploy the agent again after a failed handshake. */
    val supportsRedeploy: Boolean get() = false

    fun close() {}
}

/** The provider lists the environment's tools and projects itself. */
interface ManualEnvironmentContentsView : EnvironmentContentsView {
    val ideListState: Flow<LoadableState<List<CachedIdeStub>>>
    val projectListState: Flow<LoadableState<List<CachedProjectStub>>>
}

/** The application deploys its agent over SSH and talks to it. */
interface SshEnvironmentContentsView : EnvironmentContentsView {
    suspend fun getConnectionInfo(): SshConnectionInfo
    val deploymentSettings: DeploymentSettings get() = DeploymentSettings.default
}

/** The provider connects the application to an agent it runs itself. */
interface AgentConnectionBasedEnvironmentContentsView : EnvironmentContentsView {
    fun getAgentConnectionHandle(redeploy: Boolean): AgentConnectionHandle
}

/** The environment has settings for deploying the agent. */
interface WithDeploymentSettings : EnvironmentContentsView {
    fun deploymentSettingsFeature(scope: CoroutineScope): DevEnvironmentFeature.Deployable
}

/** A tool installed in the environment. */
interface CachedIdeStub {
    val isRunning: Boolean?
}

/** A project in the environment. */
interface CachedProjectStub {
    val path: String
    val name: String? get() = null
    val location: String? get() = null
    val deleted: Boolean get() = false
}
