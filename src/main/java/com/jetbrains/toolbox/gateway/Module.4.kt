package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.gateway.deploy.DownloadableToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.JbrDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.LocalSnapshotToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.RemoteDevLogArchiveCollectorImpl
import com.jetbrains.toolbox.gateway.impl.RemoteToolStateAggregator
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.project.CachedRemoteProjectLaunchMethodUpdater
import com.jetbrains.toolbox.gateway.project.CachedRemoteProjectSource
import com.jetbrains.toolbox.gateway.project.RemoteProjectCache
import com.jetbrains.toolbox.gateway.project.RemoteProjectListUpdateListener
import com.jetbrains.toolbox.gateway.project.RemoteProjectLogCollector
import com.jetbrains.toolbox.gateway.project.RemoteProjectSource
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregatorImpl
import com.jetbrains.toolbox.gateway.project.toProjectEnvironmentId
import com.jetbrains.toolbox.gateway.tools.ToolHintParser
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectLogCollector
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.filteredBy
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.tools.LocalToolStateManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import okio.Path
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * All project-related objects here share the CoroutineScope held by the Koin scope.
 */
private val remoteProjectLaunchMethodUpdater = { scope: Scope, _: ParametersHolder ->

  val remoteProjectEnvironmentManager = scope.get<DevEnvironmentManager>()
  val cachedRemoteProjectSource = scope.get<CachedRemoteProjectSource>()
  val remoteLauncherLaunchHelper = scope.get<ToolHintParser>()
  val cs = scope.get<CoroutineScope>()
  CachedRemoteProjectLaunchMethodUpdater(remoteProjectEnvironmentManager, cachedRemoteProjectSource, remoteLauncherLaunchHelper, cs)

}

/**
 * The cache file is remote_projects.json inside the toolbox cache directory.
 */
private val remoteProjectCache = { scope: Scope, _: ParametersHolder ->
  val wellKnownPaths: WellKnownPaths = scope.get()
  val cachePath = wellKnownPaths.toolboxCacheLocation / "remote_projects.json"
  val fileSystem = scope.get<FileSystem>()
  RemoteProjectCache(cachePath, fileSystem)
}

private val remoteProjectSource = { scope: Scope, _: ParametersHolder ->
  val remoteProjectEnvironmentManager = scope.get<DevEnvironmentManager>()
  val cache = scope.get<RemoteProjectCache>()
  val cs = scope.get<CoroutineScope>()
  RemoteProjectSource(remoteProjectEnvironmentManager, cache, cs)
}

private val remoteProjectStatusAggregator = { scope: Scope, _: ParametersHolder ->
  val remoteProjectEnvironmentManager = scope.get<DevEnvironmentManager>()
  val toolProcessManager = scope.get<ToolProcessManager>()
  val cs = scope.get<CoroutineScope>()
  RemoteProjectStatusAggregatorImpl(remoteProjectEnvironmentManager, toolProcessManager, cs)
}

/**
 * Looks up the concrete LocalToolStateManager, so that binding must exist. The aggregator then
 * sees it only as a ToolStateManager.
 */
private val remoteToolStateAggregator = { scope: Scope, _: ParametersHolder ->
  val remoteProjectEnvironmentManager = scope.get<DevEnvironmentManager>()
  val toolStateManager: ToolStateManager = scope.get<LocalToolStateManager>()
  val cs = scope.get<CoroutineScope>()
  RemoteToolStateAggregator(remoteProjectEnvironmentManager, toolStateManager, cs)
}

/**
 * Each call builds a new CachedRemoteProjectSource and exposes it only as a
 * RemoteProjectListUpdateListener.
 */
private val remoteProjectListUpdateListener = { scope: Scope, _: ParametersHolder ->
  val remoteProjectEnvironmentManager = scope.get<DevEnvironmentManager>()
  CachedRemoteProjectSource(remoteProjectEnvironmentManager, scope.get<CoroutineScope>()) as RemoteProjectListUpdateListener
}

/**
 * The caller must pass a DevEnvironmentId. It is converted to the project-side id before
 * comparing, because RemoteProject.environmentId uses that form.
 */
private val projectManager = { scope: Scope, p: ParametersHolder ->
  val id = p.get<DevEnvironmentId>()
  val environmentId = toProjectEnvironmentId(id)
  val projectManager = scope.get<ProjectManager>()
  // Keeps only the remote projects that belong to the given environment
  projectManager.filteredBy { project: Project ->
    project is RemoteProject && project.environmentId == environmentId
  }
}

/**
 * Also needs a DevEnvironmentId parameter from the caller, so the collector is tied to one
 * environment.
 */
private val projectLogCollector = { scope: Scope, p: ParametersHolder ->
  RemoteProjectLogCollector(p.get<DevEnvironmentId>(),
    scope.get<ProjectManager>(),
    scope.get<RemoteDevLogArchiveCollector>(),
    scope.get<CoroutineScope>()) as ProjectLogCollector
}

/**
 * Resolves the binding qualified as "defaultAgentProvider". Without that qualifier, a plain
 * AgentDistributionProvider lookup would not select it.
 */
private val defaultAgentDistributionProvider = { scope: Scope, _: ParametersHolder ->
  scope.get<AgentDistributionProvider>(named("defaultAgentProvider"))
}

/**
 * The Path, String and ToolLogCollector lookups use qualifiers, since these plain types are too
 * generic to pick the right binding by type alone.
 */
private val remoteDevLogArchiveCollector = { scope: Scope, _: ParametersHolder ->
  RemoteDevLogArchiveCollectorImpl(
    scope.get<FileSystem>(),
    scope.get<ToolCounterpartManager>(),
    scope.get<ToolLogCollector>(named("remoteLogCollector")),
    scope.get<DevEnvironmentManager>(),
    scope.get<OSIntegrationManager>(),
    scope.get<Path>(named("log-dir")),
    scope.get<String>(named("log-prefix")),
    scope.get<FileUtils>()
  ) as RemoteDevLogArchiveCollector
}

/**
 * Snapshot builds take the agent from a local snapshot, while all other builds download it. Both
 * paths rely on JbrDistributionProvider for the runtime.
 */
private val agentDistributionProvider = { scope: Scope, _: ParametersHolder ->
  val provider: AgentDistributionProvider = if (Build.isSNAPSHOT()) {
    LocalSnapshotToolboxAgentDistributionProvider(scope.get<JbrDistributionProvider>(),
      scope.get<FileSystem>())
  }
  else {
    DownloadableToolboxAgentDistributionProvider(
      scope.get<DownloadManager>(),
      scope.get<SnackbarManager>(),
      jbrDistributionProvider = scope.get<JbrDistributionProvider>()
    )
  }
  provider
}
