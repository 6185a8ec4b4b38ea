/*
 * Keeps one state machine per tool channel and drives all install, update, uninstall and settings
 * work through events queued to those machines. At construction, loadModel builds the machines
 * from stored channel files, preinstalled channels and the running Toolbox, and _channelState
 * holds the id-to-machine map. Each machine runs its workers, its first event and the saving of
 * its tool instance in its own child scope. When autoUpdate is on, the init block subscribes to
 * the feed, the local scan, refresh status and environment policy, and queues Refresh or feed
 * events. The public operations look a machine up by id, check the environment policy and queue a
 * request, while transitions and model turn the map into shared flows.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.common.coroutines.flow.DerivedStateFlow
import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.environment.isToolInstallationAllowed
import com.jetbrains.toolbox.environment.isToolUninstallationAllowed
import com.jetbrains.toolbox.environment.isToolUpdateAllowed
import com.jetbrains.toolbox.feed.AdditionalInstallAction
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.BuildId
import com.jetbrains.toolbox.feed.FileAssociationsSupport
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.withNewInstallDirectoryForTools
import com.jetbrains.toolbox.tools.ChannelStateWorkers
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.channelStateMachine
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelBackupOptions
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelHistory
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.PreinstalledChannel
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.ToolTerminator
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import com.jetbrains.toolbox.tools.provider.ChannelFileHelper
import com.jetbrains.toolbox.tools.provider.DetectedToolUpdate
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.LocalToolProvider
import com.jetbrains.toolbox.tools.provider.PreinstalledChannelFileHelper
import com.jetbrains.toolbox.tools.recovery.RecoveryManager
import com.jetbrains.toolbox.versionNumber
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class ToolManagerImpl(
  private val settingsManager: SettingsManager,
  private val toolUninstaller: ToolUninstaller,
  internal val localToolPathManager: LocalToolPathManager,
  internal val localToolProvider: LocalToolProvider,
  private val availableTools: StateFlow<AvailableTools>,
  private val fileSystem: FileSystem,
  internal val channelFileHelper: ChannelFileHelper,
  private val preinstalledChannelFileHelper: PreinstalledChannelFileHelper,
  private val toolInstanceHelper: ToolInstanceHelper,
  internal val channelStateWorkers: ChannelStateWorkers,
  private val osIntegrationManager: OSIntegrationManager,
  internal val applicationsRefresher: ApplicationsRefresher,
  internal val coroutineScope: CoroutineScope,
  private val environmentDescriptorProvider: EnvironmentDescriptorProvider,
  private val recoveryManager: RecoveryManager,
  private val selfAutoUpdateAllowed: Boolean,
  autoUpdate: Boolean = true,
) : ToolManager {
  /**
   * Used as a concurrent set, since every value is Unit. Any id present as a key is filtered out
   * of model even while its machine is still in _channelState.
   */
  internal val removedChannelIds = ConcurrentHashMap<ChannelId, Unit>()
  /**
   * The map is replaced as a whole through update, so readers always get a consistent snapshot. It
   * is filled by loadModel during construction, which is why the machines built there must not
   * write back into this property.
   */
  internal val _channelState =
    MutableStateFlow<Map<ChannelId, StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>>>(loadModel())

  /**
   * These collectors run for the lifetime of coroutineScope and are started only when autoUpdate
   * is true. Without them, nothing refreshes on its own.
   */
  init {
    if (autoUpdate) {
      coroutineScope.launch {
        // Uses collect rather than collectLatest, so a slow Changed update is finished before the
        // next scan result is handled instead of being cancelled.
        localToolProvider.update.collect { update ->
          processUpdate(update)
        }
      }

      coroutineScope.launch {
        // A StateFlow hands its current value to a new collector, so this also refreshes every
        // channel once at startup. A newer feed cancels a refresh that has not finished.
        availableTools
          .collectLatest {
            refreshAllTools()
          }
      }

      coroutineScope.launch {
        applicationsRefresher.isRefreshing
          .filter { !it }
          .collect {
            refreshAllTools()
          }
      }

      // Tools installed by hand are looked for whenever the feed changes and when the user refreshes.
      coroutineScope.launch { availableTools.collectLatest { ScanOnAvailableTools(this@ToolManagerImpl)(it) } }
      // Scan reasons come from refresh status and are passed through ScanFilterFlow before each
      // one is handed to ScanOnToggle.
      coroutineScope.launch { ScanFilterFlow(ScanReasonFlow(applicationsRefresher.status)).collect { ScanOnToggle(this@ToolManagerImpl)(it) } }

      coroutineScope.launch {
        // The new feed is queued only to the machines present in the snapshot at that moment.
        // Machines added later do not get this value.
        availableTools
          .collectLatest {
            _channelState.value.forEach { (_, machine) ->
              machine.queue(ChannelEvent.AvailableToolsUpdated(it))
            }
          }
      }

      coroutineScope.launch {
        // Only a change into success triggers a refresh. For example, statuses running, success,
        // success map to false, true, true, and distinctUntilChanged with filter leave a single
        // true.
        applicationsRefresher.status
          .map { it is com.jetbrains.toolbox.ApplicationsRefreshStatus.FinishedSuccessfully }
          .distinctUntilChanged()
          .filter { it }
          .collectLatest {
            refreshAllTools()
          }
      }

      // React to changes of the environment descriptor, skipping its current value
      coroutineScope.launch {
        // For example, allowUpdate values true, true, false become true, false after
        // distinctUntilChanged, and drop(1) leaves only false, so only real toggles refresh.
        environmentDescriptorProvider.descriptor
          .map { it.tools.allowUpdate }
          .distinctUntilChanged()
          .drop(1)
          .collectLatest {
            refreshAllTools()
          }
      }

      coroutineScope.launch {
        environmentDescriptorProvider.descriptor
          .map { it.tools.allowInstallation }
          .distinctUntilChanged()
          .drop(1)
          .collectLatest {
            refreshAllTools()
          }
      }
    }
  }

  /**
   * Merges the transition events of every channel machine into one hot flow. Because shareIn
   * starts eagerly with no replay, events are collected even with no subscriber, and late
   * subscribers miss earlier ones.
   */
  override val transitions: SharedFlow<TransitionEvent<State, ChannelEvent>> = channelFlow {
    val contextPerTool =
      mutableMapOf<ChannelId, CoroutineScope>()

    // launch below runs in the channelFlow scope, not in this block, so the collectors started for
    // earlier maps survive when collectLatest restarts. contextPerTool makes sure each id gets
    // only one collector.
    _channelState.collectLatest { channelStates ->
      contextPerTool.keys.retainAll(channelStates.keys)
      channelStates
        .forEach { (channelId, channelWorkers) ->
          if (contextPerTool.containsKey(channelId)) return@forEach
          // The scope is a supervisor child of the manager scope, so cancelling it does not cancel
          // the manager or other channels.
          val channelScope = CoroutineScope(coroutineScope.coroutineContext + SupervisorJob(coroutineScope.coroutineContext.job))
          contextPerTool[channelId] = channelScope

          launch {
            // catch handles an upstream error, logs it and cancels the channel scope, then
            // completes the flow normally, so one failing machine does not fail the shared flow.
            channelWorkers.events.catch { error ->
              Logger.error(error, "Exception is caught on flow collection")
              channelScope.cancel()
            }.collect {
              this@channelFlow.send(it)
            }
          }
        }
    }
  }.shareIn(coroutineScope, SharingStarted.Eagerly)

  // Folds per-channel state changes into one map; terminal states drop the channel
  override val model: StateFlow<Map<ChannelId, ChannelState>> = channelFlow {
    // When the map changes, the merge is cancelled and rebuilt. Each machine's StateFlow then
    // re-sends its current state, so the fold stays complete. States that are not ChannelState,
    // such as PrepareInstallation, never reach the fold.
    _channelState.collectLatest { channelStates ->
      channelStates.map { (id, machine) ->
        machine.state.filterIsInstance<ChannelState>().map { id to it }
      }.merge().collect {
        send(it)
      }
    }
  }.runningFold(mapOf<ChannelId, ChannelState>()) { aggregated, current ->
    val res = if (current.second is ChannelState.Terminal) aggregated - current.first else aggregated + current
    // For example, (A, Idle) then (B, Idle) gives {A, B}, and then (A, Terminal) leaves {B}.
    res.filter { !removedChannelIds.containsKey(it.key) }
  }.stateIn(
    coroutineScope,
    SharingStarted.Eagerly,
    _channelState.value.mapNotNull { (id, stateMachine) ->
      (stateMachine.state.value as? ChannelState)?.let { id to it }
    }.toMap()
  )

  /**
   * Runs inside the _channelState initializer, so it blocks the constructing thread with
   * runBlocking for file reads.
   */
  private fun loadModel(): Map<ChannelId, StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>> {
    val storedModel = normalizeModel(
      runBlocking {
        channelFileHelper.readAll()
      }
    )

    runBlocking {
      // Only the ids that survived normalizeModel are passed to retain.
      channelFileHelper.retain(storedModel.keys)
    }

    // Any preinstalled id that already has a stored channel is left out, so the stored state wins.
    val preinstalledModel = preinstalledChannelFileHelper.all - storedModel.keys
    // Directories returned here start with the Recovery event, and all other stored channels start
    // with Refresh.
    val readyToRecovery = recoveryManager.retain(storedModel.values.map { it.channel.installationDirectory })
    // stored channels, preinstalled channels not stored yet, and Toolbox itself
    return storedModel.mapValues { (id, toolInstance) ->
      createDetachedToolStateMachine(
        id,
        toolInstance.channel,
        toolInstance.tool,
        if (readyToRecovery.contains(toolInstance.channel.installationDirectory)) {
          // With Kotlin map plus, the right side wins, so the Toolbox entry added last replaces
          // any stored or preinstalled entry with the same id.
          ChannelEvent.Recovery
        } else {
          ChannelEvent.Refresh
        }
      )
    } + preinstalledModel.mapValues { (id, channel) ->
      createDetachedToolStateMachine(id, channel)
    } + (WellKnownChannelId.Toolbox to createToolboxStateMachine(
      WellKnownChannelId.Toolbox
    ))
  }

  /**
   * Local scan results are matched to channels by installation directory only. ScanStarted and
   * ScanFinished carry nothing to apply.
   */
  internal suspend fun processUpdate(
    detectedLocalUpdate: DetectedToolUpdate,
  ) {
    when (detectedLocalUpdate) {
      DetectedToolUpdate.ScanStarted, DetectedToolUpdate.ScanFinished -> {}
      is DetectedToolUpdate.Changed -> {
        val updatedTools = detectedLocalUpdate.tools
        // The model is a snapshot taken once for this update. Channels added concurrently are not
        // compared against it.
        val model = _channelState.value
        run {
          val availableTools = availableTools.value
          val availableToolModel = availableTools.copy(tools = availableTools.tools)

          model.entries.forEach { (_, state) ->
            when (val channelState = state.state.value) {
            !is ChannelState -> {}
              is ChannelState -> {
                // toolMatch may be null when the scan did not report this directory. The helper
                // still decides what the instance should become.
                val toolMatch = updatedTools.firstOrNull {
                  channelState.channel.installationDirectory == it.installationDirectory
                }

                when (val tool = channelState.tool) {
                  !is InstalledTool -> {}
                  is InstalledTool -> {
                    val instance = ToolInstance(channelState.channel, tool)
                    val updatedInstance = toolInstanceHelper.updateToolInstanceFromDetectedAndAvailable(instance, toolMatch, availableToolModel)
                    // The event is sent only when the helper returns a different, non-null
                    // instance, which avoids needless transitions and file writes.
                    if (updatedInstance != null && instance != updatedInstance) {
                      // process is called directly here rather than through queue.
                      state.process(ChannelEvent.ToolInstanceChanged(updatedInstance))
                    }
                  }
                }
              }
            }
          }

          // For the tools that we don't recognize in the model we create new tool instances.
          val alreadyKnownTools = model.values.mapNotNull { (it.state.value as? ChannelState)?.channel?.installationDirectory }.toSet()
          // Each new id includes a random UUID, so associateBy never merges two detected tools.
          val instances = updatedTools.filter { it.installationDirectory !in alreadyKnownTools }.mapNotNull {
            toolInstanceHelper.createToolInstanceFromDetected(it, availableToolModel)
          }.map {
            // detected tools get default backup options
            it.copy(channel = it.channel.copy(backupOptions = ChannelBackupOptions()))
          }.associateBy { generateChannelId(it.tool.toolId) }.mapValues { (id, toolInstance) ->
            createDetachedToolStateMachine(
              id,
              toolInstance.channel,
              toolInstance.tool,
              ChannelEvent.Detected,
            )
          }

          // The new directories are registered with the path manager so that later scans keep
          // watching them.
          instances.forEach {
            (it.value.state.value as? ChannelState)?.run {
              localToolPathManager.addPathToScan(channel.installationDirectory, 0)
            }
          }

          // update merges into the latest map rather than the earlier snapshot, so machines
          // attached meanwhile by install are kept.
          _channelState.update { it + instances }
        }
      }
      is DetectedToolUpdate.Removed -> {
        // Every channel whose directory is among the removed paths gets Uninstalled processed
        // immediately.
        val removedTools = detectedLocalUpdate.paths
        _channelState.value.forEach { (_, state) ->
          when (val channelState = state.state.value) {
            !is ChannelState -> {}
            is ChannelState -> {
              if (removedTools.contains(channelState.channel.installationDirectory)) {
                state.process(ChannelEvent.Uninstalled)
              }
            }
          }
        }
      }
    }
  }

  internal fun refreshAllTools() {
    // Refresh is queued to every machine in the current snapshot, including Toolbox and machines
    // that are not in a ChannelState.
    _channelState.value.forEach { (_, state) ->
      state.queue(ChannelEvent.Refresh)
    }
  }

  /**
   * A new map is built on each access, with one entry for every machine whatever its state.
   */
  override val state: Map<ChannelId, StateFlow<State>>
    get() = _channelState.value.map {
      it.key to it.value.state
    }.toMap()

  /**
   * The key set reflects states at the moment of the call. A machine that has not reached a
   * ChannelState yet is left out, even though it may reach one later.
   */
  override val channelState: Map<ChannelId, StateFlow<ChannelState>>
    get() = _channelState.value.mapNotNull { (id, stateMachine) ->
      val possibleState = stateMachine.state.value
      if (possibleState is ChannelState) {
        id to DerivedStateFlow({ possibleState }, stateMachine.state.filterIsInstance<ChannelState>())
      } else {
        null
      }
    }.toMap()

  private fun attachToolStateMachine(
    channelId: ChannelId,
    initialState: State,
    initial: ChannelEvent?,
  ) {
    // Attaching puts the machine into _channelState before its coroutines start, so lookups by id
    // find it at once.
    createToolStateMachine(channelId, initialState, initial, true)
  }

  /**
   * Starts from Initial with a known channel and tool, and optionally an initial event.
   */
  private fun createDetachedToolStateMachine(
    channelId: ChannelId,
    channel: Channel,
    tool: EphemeralTool,
    initial: ChannelEvent?,
  ) = createToolStateMachine(
    channelId,
    ChannelState.Initial(channel, tool),
    initial,
    attach = false,
  )

  /**
   * Starts a preinstalled channel in Preinstalling with no initial event.
   */
  private fun createDetachedToolStateMachine(
    channelId: ChannelId,
    preinstalledChannel: PreinstalledChannel,
  ) = createToolStateMachine(
    channelId,
    ChannelState.Preinstalling(preinstalledChannel),
    null,
    attach = false,
  )

  private fun createToolStateMachine(
    channelId: ChannelId,
    initialState: State,
    initial: ChannelEvent?,
    attach: Boolean,
  ): StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable> {
    // Each machine has its own supervisor child scope, so a failed worker does not cancel the
    // other channels, while cancelling the manager scope stops them all.
    val channelScope = CoroutineScope(coroutineScope.coroutineContext + SupervisorJob(coroutineScope.coroutineContext.job))
    val stateMachine = channelStateMachine(initialState)

    // attach is false while loadModel runs, because _channelState is not yet assigned at that
    // point. Callers of detached machines add them to the map themselves.
    if (attach) {
      _channelState.update {
        it.plus(channelId to stateMachine)
      }
    }

    channelScope.launch {
      channelStateWorkers.execute(stateMachine, channelId, this@ToolManagerImpl, channelScope)
    }

    channelScope.launch {
      // The first event is handled in its own coroutine, so it can run after this function has
      // returned the machine.
      initial?.let {
        stateMachine.process(it)
      }
    }

    channelScope.launch {
      collectAndSaveToolInstances(channelId, stateMachine)
    }

    return stateMachine
  }

  /**
   * Builds the channel for the running Toolbox itself from current settings and build constants,
   * then starts it with Refresh.
   */
  private fun createToolboxStateMachine(
    channelId: ChannelId,
  ): StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable> {
    val settings = settingsManager.settings.value

    val path = osIntegrationManager.installationPath

    Logger.info("Detected toolbox installation at $path")

    return createDetachedToolStateMachine(
      channelId,
      Channel(
        null,
        settings.update.filter,
        path,
        selfAutoUpdateAllowed && settings.update.installAutomatically,
        ChannelBackupOptions(),
        false,
        history = ChannelHistory(),
      ),
      InstalledTool(
        WellKnownApplications.toolbox,
        "Toolbox",
        null,
        versionName = Build.versionNumber,
        majorVersion = ApplicationMajorVersion("unknown", 0),
        buildNumber = Build.buildNumber,
        ordinalBuildNumber = null,
        launchCommandDefault = null,
        supportsRemoteDevelopment = null,
        javaPath = null,
        propertiesDetected = false,
        fileAssociationsSupport = FileAssociationsSupport(emptySet()),
        postInstall = AdditionalInstallAction(),
        preUninstall = AdditionalInstallAction(),
      ),
      ChannelEvent.Refresh,
    )
  }

  /**
   * Saves the tool instance whenever a machine's state yields a new one. States without an
   * instance and equal consecutive instances are skipped.
   */
  private suspend fun collectAndSaveToolInstances(
    channelId: ChannelId,
    channelStateMachine: StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>,
  ) {
    channelStateMachine
      .state
      .mapNotNull { it.toToolInstanceOrNull() }
      .distinctUntilChanged()
      .collectLatest {
        try {
          channelFileHelper.write(channelId, it)
        } catch (ex: Exception) {
          // Catching Exception also catches cancellation. ensureActive rethrows it when the
          // coroutine was cancelled, so only real write failures are logged, and collection then
          // continues.
          currentCoroutineContext().ensureActive()
          Logger.error(ex, "Failed to save channel file for $channelId")
        }
      }
  }

  override fun install(
    toolId: ApplicationType,
    versionId: String,
    buildId: BuildId,
    source: InstallSource,
    installationDirectory: Path?,
    preconceivedChannelId: ChannelId?,
    isUnmanaged: Boolean,
  ): ChannelId =
    createInstallingStateMachine(toolId, versionId, buildId, source, installationDirectory, preconceivedChannelId, isUnmanaged)

  // Without a build id, the version's first build in the feed is installed.
  override fun install(
    toolId: ApplicationType,
    versionId: String,
    source: InstallSource,
    installationDirectory: Path?,
    preconceivedChannelId: ChannelId?,
    isUnmanaged: Boolean,
  ): ChannelId {
    // Picks the first version whose name matches, then that version's first build id.
    val buildNumber = availableTools.value.tools[toolId]?.versions?.firstOrNull { it.version.name == versionId }?.builds?.firstOrNull()?.id
      ?: return (preconceivedChannelId ?: generateChannelId(toolId)).also { Logger.warn("Cannot find $toolId $versionId in feed") }
    return createInstallingStateMachine(toolId, versionId, buildNumber, source, installationDirectory, preconceivedChannelId, isUnmanaged)
  }

  private fun createInstallingStateMachine(
    toolId: ApplicationType,
    versionName: String?,
    buildNumber: BuildNumber,
    source: InstallSource,
    installationDirectory: Path?,
    preconceivedChannelId: ChannelId?,
    isUnmanaged: Boolean,
  ): ChannelId {
    // The id is chosen before the policy check, so a refused request still returns an id that has
    // no machine behind it.
    val channelId = preconceivedChannelId ?: generateChannelId(toolId)

    if (!environmentDescriptorProvider.isToolInstallationAllowed()) {
      Logger.warn("Installing tools is prohibited. The request to install $toolId ($buildNumber) is ignored.")
      return channelId
    }

    // The machine starts in PrepareInstallation with no initial event and is attached at once.
    attachToolStateMachine(
      channelId,
      State.PrepareInstallation(
        toolId,
        versionName,
        buildNumber,
        source,
        installationDirectory,
        isUnmanaged,
        channelId
      ),
      null
    )

    return channelId
  }

  private fun generateChannelId(toolId: ApplicationType): ChannelId {
    // Produces the tool id's string form, a dash, and a random UUID.
    return ChannelId("$toolId-${UUID.randomUUID()}")
  }

  override fun update(channelId: ChannelId) {
    if (!environmentDescriptorProvider.isToolUpdateAllowed()) {
      Logger.warn("Updating tools is prohibited. The request to update $channelId is ignored.")
      return
    }
    // Unknown ids are silently ignored by the safe call. The request is queued, not processed
    // right away.
    _channelState.value[channelId]?.queue(ChannelEvent.Request.Update(false))
  }

  override fun updateToSkipped(channelId: ChannelId) {
    if (!environmentDescriptorProvider.isToolUpdateAllowed()) {
      Logger.warn("Updating tools is prohibited. The request to update to skipped $channelId is ignored.")
      return
    }
    _channelState.value[channelId]?.queue(
      ChannelEvent.Request.UpdateToSkipped
    )
  }

  override fun downgrade(channelId: ChannelId) {
    if (!environmentDescriptorProvider.isToolUpdateAllowed()) {
      Logger.warn("Updating tools is prohibited. The request to downgrade $channelId is ignored.")
      return
    }
    _channelState.value[channelId]?.queue(
      ChannelEvent.Request.Downgrade
    )
  }

  override fun updateTo(channelId: ChannelId, toolBuild: ToolBuild) {
    if (!environmentDescriptorProvider.isToolUpdateAllowed()) {
      Logger.warn("Updating tools is prohibited. The request to update $channelId to build $toolBuild is ignored.")
      return
    }
    _channelState.value[channelId]?.queue(ChannelEvent.Request.UpdateTo(toolBuild))
  }

  override fun uninstall(channelId: ChannelId) {
    if (!environmentDescriptorProvider.isToolUninstallationAllowed()) {
      Logger.warn("Uninstalling tools is prohibited. The request to uninstall to skipped $channelId is ignored.")
      return
    }
    _channelState.value[channelId]?.queue(ChannelEvent.Request.Uninstall)
  }

  override suspend fun canUninstall(channelId: ChannelId): UninstallResult {
    // Runs in the manager scope's context. A channel missing from model, or one without a tool
    // instance, counts as Success.
    return withContext(coroutineScope.coroutineContext) {
      if (!environmentDescriptorProvider.isToolUninstallationAllowed()) {
        return@withContext UninstallResult.NotSupported
      }

      val toolInstance = model.value[channelId]?.toToolInstanceOrNull() ?: return@withContext UninstallResult.Success
      return@withContext toolUninstaller.canUninstall(toolInstance)
    }
  }

  override fun changeInstallationDirectory(directory: Path) {
    // A failure to create the directory is only logged, and the settings are updated anyway.
    try {
      fileSystem.createDirectories(directory)
    } catch (err: Exception) {
      Logger.error(err, "Unable to create installation directory $directory")
    }

    settingsManager.updateSettings {
      it.withNewInstallDirectoryForTools(directory.toString())
    }
  }

  override fun refresh(channelId: ChannelId) {
    _channelState.value[channelId]?.queue(ChannelEvent.Refresh)
  }

  override fun resetSettings(channelId: ChannelId) {
    _channelState.value[channelId]?.queue(ChannelEvent.Request.ResetSettings)
  }

  /**
   * For example, with skipped [a], skipping b gives [a, b]. Skipping a again returns the same
   * channel, so changeChannelSettings sends no event.
   */
  override fun skipUpdate(channelId: ChannelId, buildVersion: String) {
    val buildNumber = BuildNumber(buildVersion)
    changeChannelSettings(channelId) { it.run {
      if (updateFilter.skipped.contains(buildNumber)) {
        this
      } else {
        copy(
          updateFilter = updateFilter.copy(skipped = (updateFilter.skipped + buildNumber).toMutableList())
        )
      }
    } }

    // A pending update is cancelled, since its build may be the one just skipped.
    if (_channelState.value[channelId]?.state?.value is ChannelState.UpdatePending) {
      cancel(channelId)
    }
  }

  /**
   * Works only for a ChannelState that holds an InstalledTool. A non-ChannelState returns without
   * logging.
   */
  override fun changeChannelSettings(channelId: ChannelId, block: (Channel) -> Channel) {
    val stateMachine = _channelState.value[channelId]
    if (stateMachine == null) {
      Logger.error("Channel with id $channelId not found")
      return
    }

    val state = (stateMachine.state.value as? ChannelState) ?: return
    val tool = state.tool as? InstalledTool
    if (tool == null) {
      Logger.error("Cannot change settings for not yet installed tool")
      return
    }
    val oldInstance = ToolInstance(
      tool = tool,
      channel = state.channel
    )

    val instance = oldInstance.copy(
      channel = block(oldInstance.channel)
    )

    if (instance != oldInstance) {
      // process is called directly, and only when block actually changed the channel.
      stateMachine.process(ChannelEvent.ToolInstanceChanged(instance))
    }
  }

  override fun changeToolInstance(channelId: ChannelId, block: (ToolInstance) -> ToolInstance?) {
    val stateMachine = _channelState.value[channelId]
    if (stateMachine == null) {
      Logger.error("Channel with id $channelId not found")
      return
    }

    // The state is checked when this is called, but block runs later, when the queued event is
    // handled. A null result from block keeps the current instance.
    if (stateMachine.state.value !is ChannelState.HoldsInstalledTool) {
      Logger.error("`changeToolInstance` can only be called for installed tool")
      return
    }

    stateMachine.queue(ChannelEvent.ToolInstanceChangeRequired { block(it) ?: it })
  }

  override fun reconfigureAll(configurator: ToolReconfigurator) {
    // Every machine gets the configurator, Toolbox included.
    for (stateMachine in _channelState.value.values) {
      stateMachine.queue(ChannelEvent.ConfigurationRequired(configurator))
    }
  }

  override fun reconfigure(channelId: ChannelId, configurator: ToolReconfigurator) {
    _channelState.value[channelId]?.queue(ChannelEvent.ConfigurationRequired(configurator))
  }

  override fun reconfigureClosed(channelId: ChannelId, terminator: ToolTerminator, configurator: ToolReconfigurator) {
    _channelState.value[channelId]?.queue(ChannelEvent.ConfigurationOnClosedToolRequired(terminator, configurator))
  }

  override fun updateAll() {
    // Works on the channelState snapshot, which leaves out machines not in a ChannelState, and
    // skips Toolbox. Each chosen channel goes through update, which checks the policy again.
    channelState.forEach { (channelId, state) ->
      if (channelId == WellKnownChannelId.Toolbox) return@forEach
      val possibleState = state.value
      if (
        (possibleState is ChannelState.Idle || possibleState is ChannelState.UpdatePending) &&
        possibleState.changeOptions.update != null &&
        possibleState.changeOptions.isReadyToApply
      ) {
        update(channelId)
      }
    }
  }

  override fun cancel(channelId: ChannelId) {
    try {
      // process is called directly. An IllegalStateException from the machine is only logged as a
      // warning, while any other exception reaches the caller.
      _channelState.value[channelId]?.process(ChannelEvent.Request.Cancel)
    } catch (t: IllegalStateException) {
      Logger.warn("Cannot cancel $channelId: ${t.message}")
    }
  }

  // Keeps only the first channel per installation directory
  private fun normalizeModel(model: Map<ChannelId, ToolInstance>): Map<ChannelId, ToolInstance> =
    model.toList().distinctBy { it.second.channel.installationDirectory }.toMap()

  /**
   * Searches model, so removed ids and channels not yet in a ChannelState are never found. If
   * several channels share the path, the first one wins.
   */
  override fun tryFindChannelIdByInstallationPath(installationPath: Path): ChannelId? =
    model.value.entries.firstOrNull {
      it.value.channel.installationDirectory == installationPath
    }?.key
}
