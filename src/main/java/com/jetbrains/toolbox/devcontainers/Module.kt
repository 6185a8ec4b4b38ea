/*
 * Declares two Koin modules that wire up the devcontainer feature. In devcontainersModule, the
 * agent deployer and Docker engine feed the connection factory, which feeds the toolbox agents,
 * which feed the launcher. The watcher, launcher, agents, settings and gateway services all feed
 * the manager. dummyDevcontainersModule binds the same manager type to an implementation without
 * dependencies.
 */
package com.jetbrains.toolbox.devcontainers

import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.devcontainers.agent.DevcontainerToolboxAgents
import com.jetbrains.toolbox.devcontainers.agent.deployer.DockerToolboxAgentDeployer
import com.jetbrains.toolbox.devcontainers.gateway.GatewayServices
import com.jetbrains.toolbox.devcontainers.launcher.DevcontainerLauncher
import com.jetbrains.toolbox.devcontainers.launcher.DevcontainerLauncherImpl
import com.jetbrains.toolbox.devcontainers.launcher.DevcontainersConnectionFactory
import com.jetbrains.toolbox.devcontainers.project.DevcontainersManagerImpl
import com.jetbrains.toolbox.devcontainers.project.DummyDevcontainersManager
import com.jetbrains.toolbox.devcontainers.watcher.DevcontainersWatcher
import com.jetbrains.toolbox.devcontainers.watcher.DevcontainersWatcherImpl
import com.jetbrains.toolbox.docker.DockerEngine
import com.jetbrains.toolbox.gateway.RawInterfacesFactory
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.project.devcontainers.DevcontainersManager
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import org.koin.dsl.module

/**
 * Each single is built lazily on its first get, so declaration order does not matter here; the
 * agents resolve the connection factory declared below them.
 */
val devcontainersModule = module {
    single<GatewayServices> { GatewayServices() }
    // DockerEngine, BackgroundTaskScheduler and CoroutineScope are not defined in this module and
    // must come from another loaded module, or resolution fails when the watcher is first
    // requested.
    single<DevcontainersWatcher> { DevcontainersWatcherImpl(get<DockerEngine>(), get<BackgroundTaskScheduler>(), get<CoroutineScope>()) }
    single<DevcontainerToolboxAgents> {
        DevcontainerToolboxAgents(
            get<DevcontainersConnectionFactory>(),
            get<GatewayServices>(),
            get<CoroutineScope>(),
        )
    }
    single<DevcontainerLauncher> { DevcontainerLauncherImpl(get<DevcontainerToolboxAgents>(), get<CoroutineScope>()) }
    // The manager shares one GatewayServices and one DevcontainerToolboxAgents instance with the
    // launcher and agents, since a single yields one instance per Koin context.
    single<DevcontainersManager> { DevcontainersManagerImpl(get<DevcontainersWatcher>(), get<DevcontainerLauncher>(), get<DevcontainerToolboxAgents>(), get<SettingsManager>(), get<GatewayServices>()) }
    single<DevcontainersConnectionFactory> {
        DevcontainersConnectionFactory(
            get<DockerEngine>(),
            get<DockerToolboxAgentDeployer>(),
            get<RemoteToolboxClientFactory>(),
            get<RawInterfacesFactory>()
        )
    }
    single<DockerToolboxAgentDeployer> {
        DockerToolboxAgentDeployer(
            get<DockerEngine>(),
            get<AgentDistributionProvider>(),
            get<DownloadManager>(),
            get<FileSystem>()
        )
    }
}

val dummyDevcontainersModule = module {
    // With no get calls, this module resolves without any Docker, settings or gateway definitions.
    single<DevcontainersManager> { DummyDevcontainersManager() }
}
