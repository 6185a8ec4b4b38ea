/*
 * Gathers usage statistics and passes them to the analytics backend through one feature-usage
 * logger. The constructor starts three collectors on the caller's scope: tool launches, changes to
 * the statistics-enabled setting, and the start of leftover IDE directory cleanup. It also
 * schedules two daily snapshots, of storage and of projects, on a scope that runs one task at a
 * time. Install, update, downgrade and uninstall actions are logged only after
 * startCollectingToolActions is called; it turns each state-machine transition into a started or
 * finished event. Before exit, the event log is flushed and then sent.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.common.coroutines.flow.onChange
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.FleetWorkspace
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.VcsRepository
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelEvent.Copied
import com.jetbrains.toolbox.tools.model.ChannelEvent.Failed
import com.jetbrains.toolbox.tools.model.ChannelEvent.Request
import com.jetbrains.toolbox.tools.model.ChannelEvent.Uninstalled
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolInstance

import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

/**
 * Collects usage statistics and forwards them to [JetBrainsAnalytics].
 */
@OptIn(ExperimentalCoroutinesApi::class)
class StatisticsManagerImpl(
  private val osIntegrationManager: OSIntegrationManager,
  private val settingsManager: SettingsManager,
  private val diskUsageManager: DiskUsageManager,
  projectManagerLazy: Lazy<ProjectManager>,
  private val toolLauncher: ToolLauncher,
  private val jetBrainsAnalytics: JetBrainsAnalytics,
  private val backgroundTaskScheduler: BackgroundTaskScheduler,
  exitTrigger: ExitTrigger,
  private val coroutineScope: CoroutineScope,
) : StatisticsManager {
  /**
   * Shares the parent's job but runs on a view of its dispatcher, or Default, limited to one task
   * at a time, so the scheduled snapshot tasks never run at the same time.
   */
  private val statisticsScope: CoroutineScope =
    coroutineScope + (coroutineScope.coroutineContext[CoroutineDispatcher] ?: Dispatchers.Default).limitedParallelism(1) + CoroutineName("StatisticsManager")
  /**
   * Resolved on first read, which happens only inside the project snapshot task after its initial
   * delay.
   */
  private val projectManager: ProjectManager by projectManagerLazy
  override val logger: FeatureUsageLogger = jetBrainsAnalytics.logger


  override fun scheduleStateCollectionTask(task: suspend () -> Unit) {
    // Each task first runs 10 seconds after scheduling, then repeats on a strict one-day schedule
    // on statisticsScope.
    backgroundTaskScheduler.scheduleRepeatingTask(
      statisticsScope,
      BackgroundTaskScheduler.TaskSchedule.Strict(1.days),
      initialDelay = 10.seconds,
      task = task
    )
  }

  init {
    exitTrigger.beforeExit { forcedDumpJBAnalytics() }

    coroutineScope.launch {
      toolLauncher.toolLaunch
        .collect {
          logger.logVararg(Fus.Counters.ToolAction.launch) {
            product = it.tool.toolId
            build = it.tool.buildNumber
            runAsAdmin = it.processParameters.asAdmin == RunAsMode.RunAsAdministrator
            // Split mode is detected only by a membership check of "splitMode" against the launch
            // arguments.
            runInSplitMode = "splitMode" in it.processParameters.arguments
          }
        }
    }

    coroutineScope.launch {
      settingsManager.settings.collect { updatedSettings ->
        val newSettingsValue = updatedSettings.statistics.enabled
        // enable is called only when the setting differs from the current state, so settings
        // emissions that leave the flag unchanged do nothing.
        if (jetBrainsAnalytics.enabled != newSettingsValue) {
          jetBrainsAnalytics.enable(newSettingsValue)
        }
      }
    }

    coroutineScope.launch {
      // Logs only on the move into Cleaning of leftover IDE directories from a status that was not
      // Cleaning, so status updates during one cleanup add no more events. An unknown total size
      // is logged as 0 bytes.
      diskUsageManager.status.onChange { old, new ->
        if (new is DiskUsageManager.Status.Cleaning
            && new.target == DiskUsageManager.Status.Cleaning.Target.LEFTOVER_IDE_DIRECTORIES
            && old !is DiskUsageManager.Status.Cleaning
        ) {
          logger.log(
            Fus.Counters.IdeIntegration.deleteLeftoverDirectories,
            new.totalSize?.bytes ?: 0L, new.directoryCount
          )
        }
      }
    }

    scheduleStateCollectionTask {
      submitStorageStates()
    }

    scheduleStateCollectionTask {
      submitProjectStates()
    }
  }

  private fun submitStorageStates() {
    val leftOverDirectories = (diskUsageManager.state.value).leftoverIDEDirectories
    val leftOverDirSize = leftOverDirectories.totalFileSize.bytes
    // Keys for two versions of one tool and one version of another give an application count of 2
    // and a version count of 3.
    val leftOverLowerApplicationCount = leftOverDirectories.keys.map { it.toolId }.toSet().size
    val leftOverLowerVersionCount = leftOverDirectories.keys.size
    logger.log(
      Fus.States.Storage.leftoverIDEDirectories,
      leftOverDirSize, leftOverLowerApplicationCount, leftOverLowerVersionCount
    )
  }

  private fun submitProjectStates() {
    val projects = projectManager.state.value
    val selfSettings = settingsManager.settings.value
    logger.logVararg(Fus.States.Common.localProjectCount) {
      // Only file-system projects and Fleet workspaces count as local. The favorite and hidden
      // counts come from the per-project entries in settings, not from the project manager state.
      all = projects.projects.count { it is FileSystemProject || it is FleetWorkspace }
      space = 0
      favorites = selfSettings.projects.count { it.value.favorite }
      hidden = selfSettings.projects.count { it.value.hidden.isNotEmpty() }
      withCustomIcon = projects.projects.count { it.iconSet != IconSet.EMPTY }
    }
    logger.logVararg(Fus.States.Common.remoteProjectCount) {
      // Remote projects are the VCS repository entries in the same project list.
      all = projects.projects.count { it is VcsRepository }
      space = 0
    }
  }

  override suspend fun forcedDumpJBAnalytics() {
    // The log file is flushed before the send is forced, so the send comes after every event
    // logged so far has reached the file.
    jetBrainsAnalytics.flushEventLogFile()
    jetBrainsAnalytics.forceSend()
  }

  override suspend fun openEventLog() {
    // Flushed first so the opened file includes recent events.
    jetBrainsAnalytics.flushEventLogFile()

    osIntegrationManager.openPath(jetBrainsAnalytics.logFile)
  }

  /**
   * This method and the report methods below hand state straight to jetBrainsAnalytics and do not
   * use the logger.
   */
  fun reportToolStatuses(tools: Map<ChannelId, ToolInstance>) {
    jetBrainsAnalytics.addToolStatuses(tools)
  }

  override fun reportServiceState(serviceManager: ServiceManager) {
    jetBrainsAnalytics.addServiceState(serviceManager)
  }

  fun reportUserStates(accountManager: AccountManager) {
    jetBrainsAnalytics.addUserStates(accountManager)
  }

  fun reportRegion(region: UIRegion) {
    jetBrainsAnalytics.addRegionState(region)
  }

  fun onSettingsChange(
    newSettings: SelfSettings, oldSettings: SelfSettings,
  ) {
    jetBrainsAnalytics.addSettingsStates(newSettings, oldSettings)
  }

  fun startCollectingToolActions(toolManager: ToolManager) {
    // Each call launches a separate collector, so each transition is logged once for every call
    // made.
    coroutineScope.launch {
      toolManager.transitions
        .collect { transition ->
          logToolActionOnTransition(transition)
        }
    }
  }

  internal fun logToolActionOnTransition(transition: TransitionEvent<State, ChannelEvent>) {
    // Requests log a started event from the target state. Copied, Uninstalled, Cancel and Failed
    // log a finished event from the state being left, which still holds the tool and progress. For
    // example, a Cancel during an install logs install with stage finished and result cancelled.
    when (transition.event) {
      is Request.Install -> logToolActionOnChannelState(transition.to)
      is Request.Update -> logToolActionOnChannelState(transition.to)
      is Request.Downgrade -> logToolActionOnChannelState(transition.to)
      is Request.Uninstall -> logToolActionOnChannelState(transition.to)
      is Copied, is Uninstalled -> logToolActionOnChannelState(transition.from, result = "succeeded")

      is Request.Cancel -> logToolActionOnChannelState(transition.from, result = "cancelled")
      is Failed -> logToolActionOnChannelState(transition.from, result = "failed")
      else -> {}
    }
  }

  private fun logToolActionOnChannelState(state: State, result: String? = null) {
    // States that are not channel states are ignored.
    if (state !is ChannelState) return

    val stage = if (result == null) "started" else "finished"
    // The progress object lives from start to finish of one action, so its identity ties the two events together.
    val progressNodeId = (state as? ChannelState.Measurable)?.progress?.let { System.identityHashCode(it) }
    val tool = state.tool

    // Tools that are neither installing nor installed produce no event.
    when (tool) {
      is InstallingTool -> {
        logger.logVararg(Fus.Counters.ToolAction.install) {
          product = tool.toolId
          this.result = result
          this.stage = stage
          id = progressNodeId
          build = tool.buildNumber
        }
      }

      is InstalledTool -> {
        // Uninstall events carry no progress id.
        if (state is ChannelState.Uninstalling) {
          logger.logVararg(Fus.Counters.ToolAction.uninstall) {
            product = tool.toolId
            this.result = result
            this.stage = stage
            build = tool.buildNumber
          }
        }
        else {
          // An installed tool that is not uninstalling is logged only when the state carries a
          // target build id.
          val targetBuild = ((state as? ChannelState.HasTargetBuild)?.build?.build?.id) ?: return
          // A target greater than the installed build is logged as an update. A target equal to or
          // lower than it goes to the downgrade branch.
          if (targetBuild > tool.buildNumber) {
            logger.logVararg(Fus.Counters.ToolAction.update) {
              product = tool.toolId
              this.result = result
              this.stage = stage
              id = progressNodeId
              from = tool.buildNumber
              to = targetBuild
            }
          }
          else {
            logger.logVararg(Fus.Counters.ToolAction.downgrade) {
              product = tool.toolId
              this.result = result
              this.stage = stage
              id = progressNodeId
              from = tool.buildNumber
              to = targetBuild
            }
          }
        }
      }
    }

  }
}
