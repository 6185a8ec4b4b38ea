/*
 * Collects feature-usage events, stores them as one JSON object per line in logFile, and
 * periodically validates and posts them. The logger's writer only pushes each event into a bounded
 * channel, and one coroutine drains that channel into the file sink. A second coroutine loops
 * every five minutes to log due state snapshots and baseline metrics, send when the statistics
 * period has passed, and log a heartbeat. Both coroutines and every public entry that touches the
 * file go through eventLogFileMutex, and each method ending in Unsafe expects its caller to hold
 * it. State groups are re-logged at most once a day, each tracked by its own timestamp.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.fus.FusEnums
import java.util.Locale
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogWriter
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusRecord
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReport
import com.jetbrains.fus.reporting.model.userIdToBucket
import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.fus.reporting.serialization.serializable.lion3.LogEventSerializer
import com.jetbrains.fus.reporting.serialization.serializable.lion3.ValidatedFusReportSerializer
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.common.datetime.EPOCH
import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.datamodel.DataloreServiceInstance
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusAssistant
import com.jetbrains.toolbox.fus.FusAssistantProvider
import com.jetbrains.toolbox.fus.FusEnums.ToolSettingsField
import com.jetbrains.toolbox.fus.FusEnums.ToolboxSettingsField
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.intellij.IntelliJSplitModeHelper
import com.jetbrains.toolbox.intellij.getIntellij
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.settings.BackgroundEffects
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.util.isAutomatedTest
import java.util.UUID
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.BufferedSink
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

/**
 * Gives the fixed OS name sent with statistics; the when covers all three OS types, so no else
 * branch is needed.
 */
val OSforStatistics = when (OS.type) {
    OS.Type.Linux -> "Linux"
    OS.Type.Mac -> "Mac OS X"
    OS.Type.Windows -> "Windows"
}

/**
 * On Linux, the lowercased id from linuxOsReleaseInfo is appended after a slash, so an id of "Abc"
 * gives "Linux/abc". Trim only strips the ends, so an empty id still leaves "Linux/". Mac and
 * Windows send the bare name.
 */
private val OSFlavorForStatistics = when (OS.type) {
    OS.Type.Linux -> (OSforStatistics + "/" + linuxOsReleaseInfo.id.lowercase(Locale.ROOT)).trim()
    OS.Type.Mac, OS.Type.Windows -> OSforStatistics
}

/**
 * Linux reports the trimmed version from linuxOsReleaseInfo; the others read the JVM os.version
 * property, which System.getProperty returns as null when unset.
 */
private val OSVersionForStatistics = when (OS.type) {
    OS.Type.Linux -> linuxOsReleaseInfo.version.trim()
    OS.Type.Mac, OS.Type.Windows -> System.getProperty("os.version")
}

/**
 * Maps the backend name reported by the keychain to its statistics enum; any other name yields
 * null, and addStates then logs no keychain state.
 */
fun Keychain.keychainBackend(): FusEnums.KeychainBackend? = when (getBackend()) {
    "linux-libsecret" -> FusEnums.KeychainBackend.LibSecret
    "linux-kwallet" -> FusEnums.KeychainBackend.KWallet
    "linux-fallback" -> FusEnums.KeychainBackend.Fallback
    else -> null
}

/**
 * Only deviceId is not kept as a field: it is used once, to pick the logger's user bucket.
 * sentEventsFile receives the last report that was sent or discarded.
 */
class JetBrainsAnalyticsImpl(
    deviceId: String,
    override val logFile: Path,
    private val sentEventsFile: Path,
    private val settingsManager: SettingsManager,
    private val downloadManager: DownloadManager,
    private val storageManager: StorageManager,
    private val themeManager: ThemeManager,
    private val performanceMetrics: PerformanceMetrics?,
    private val intelliJSplitModeHelper: IntelliJSplitModeHelper,
    private val keychain: Keychain,
    private val fileSystem: FileSystem,
    private val os: com.jetbrains.toolbox.common.platform.OS.Type,
    private val fusAssistantProviders: List<FusAssistantProvider>,
    coroutineScope: CoroutineScope,
) : JetBrainsAnalytics {

    override val logger: FeatureUsageLogger

    /**
     * Starts false so that the first enableUnsafe(true) in init sees a change and opens the log
     * file. If statistics are disabled at startup, that call returns early and no sink is opened.
     */
    override var enabled = false
        private set

    /**
     * Null until the first enable; afterwards it keeps pointing at the last sink even once closed,
     * so every use is guarded by enabled.
     */
    private var eventLogFileSink: BufferedSink? = null

    /**
     * All dump timestamps start at the epoch, so the first isTimeToDump check for each group
     * passes at once. Each is set to now only after its group has been logged.
     */
    private var myHeartbeatDumpedAt: Instant = Instant.EPOCH
    private var myStateDumpedAt: Instant = Instant.EPOCH
    private var myUserStateDumpedAt: Instant = Instant.EPOCH
    private var myServiceStateDumpedAt: Instant = Instant.EPOCH
    private var myToolsStatesDumpedAt: Instant = Instant.EPOCH
    private var myIntellijPreferencesDumpedAt: Instant = Instant.EPOCH
    /**
     * Holds the channels whose installed-tool record was logged since the last daily pass, so
     * channels that appear between daily passes are logged once without repeating the others.
     */
    private val channelsDumped = mutableSetOf<com.jetbrains.toolbox.tools.model.ChannelId>()
    private var myProjectsStatesDumpedAt: Instant = Instant.EPOCH
    private var myPerformanceDumpedToLogAt: Instant = Instant.EPOCH
    private var myBaselineDumpedAt: Instant = Instant.EPOCH
    private var myLastSendAt: Instant = Instant.EPOCH

    private val myStartTime = Clock.System.now()

    // Held until the initial enabled state has been applied in init
    private val eventLogFileMutex = Mutex(locked = true)

    /**
     * Holds up to 1000 events waiting for the file writer. Because logWriter uses trySend, events
     * beyond that while the writer waits on the mutex are dropped instead of suspending the
     * caller.
     */
    private val logEventChannel = Channel<LogEvent>(1000)

    private val json = Json(jsonx) {
        encodeDefaults = true
    }

    /**
     * Single-line encoding is required because each event is written as one line and
     * getRawEventsUnsafe parses the file line by line.
     */
    private val oneLineJson = Json(json) {
        prettyPrint = false
    }

    /**
     * writeEvent is not suspending, so it hands the event to the channel and returns at once; the
     * result of trySend is ignored.
     */
    private val logWriter = object: FeatureUsageLogWriter {
        override fun writeEvent(event: LogEvent) {
            logEventChannel.trySend(event)
        }
    }

    companion object {
        /**
         * Takes the last 12 characters of a random UUID string, its final hex group; one value is
         * shared by every instance in the process.
         */
        private val sessionId = UUID.randomUUID().toString().substring(24, 36)
    }

    init {
        // The user bucket is derived from deviceId by userIdToBucket; events reach the file only
        // through logWriter.
        logger = FeatureUsageLogger(1, sessionId, Build.buildNumber, userIdToBucket(deviceId), logWriter)

        // Startup and periodic loop: the initial enabled setting is applied while the mutex is
        // still held from construction. Only then is the mutex released, so the writer coroutine
        // can start draining queued events.
        coroutineScope.launch {
            val enabled = settingsManager.settings.value.statistics.enabled
            enableUnsafe(enabled)

            eventLogFileMutex.unlock()

            // The first snapshot waits five seconds after startup.
            delay(5.seconds)

            // Runs until the scope is cancelled. Each pass logs due snapshots and baseline
            // metrics, sends if the period has passed, then waits five minutes before the
            // heartbeat, so the first heartbeat comes about five minutes after the first send
            // check.
            while (true) {
                addStates()
                addBaselineMetrics()

                backgroundSend()

                delay(5.minutes)
                heartbeat()
            }
        }

        // Writer coroutine: each event waits for the mutex, so writing cannot interleave with a
        // flush, read or reset. Events arriving while statistics are disabled are consumed and
        // discarded. Nothing is flushed here, so bytes stay in the sink's buffer until a flush or
        // reset.
        coroutineScope.launch {
            for (logEvent in logEventChannel) {
                eventLogFileMutex.withLock {
                    if (enabled) {
                        eventLogFileSink?.let {
                            oneLineJson.encodeToBufferedSink(LogEventSerializer, logEvent, it)
                            // System.lineSeparator gives \r\n on Windows; readUtf8Line accepts
                            // both \n and \r\n, so reading the file back works on each platform.
                            it.writeUtf8(System.lineSeparator())
                        }
                    }
                }
            }
        }

    }

    /**
     * myLastSendAt starts at the epoch, so the first loop pass sends at once. With a one-day
     * period, a send made at 10:00 is next due on the first pass after 10:00 the following day.
     */
    private suspend fun backgroundSend() {
        if (Clock.System.now() > myLastSendAt + settingsManager.settings.value.internal.statisticsPeriod) {
            flushReadSendAndReset()
        }
    }

    private suspend fun flushReadSendAndReset() {
        // Uses the active provider with the highest priority. maxBy needs at least one active
        // provider, and the chosen provider may still return no assistant.
        val fusAssistant = fusAssistantProviders.filter { it.isActive }.maxBy { it.priority }.getFusAssistant()
        if (fusAssistant == null) {
            Logger.warn("FUS assistant not processed, can't send feature usage statistics")
            // Recording the attempt time makes the next try wait a full statistics period rather
            // than the five-minute loop interval.
            myLastSendAt = Clock.System.now()
            return
        }

        eventLogFileMutex.withLock {
            // Flushing first puts every buffered event on disk before the file is read.
            flushEventLogFileUnsafe()
            if (enabled) {
                // An empty log returns without resetting the file or updating myLastSendAt, so the
                // next loop pass, five minutes later, checks again.
                val fusReport = readMetricsFromFileUnsafe(fusAssistant) ?: return@withLock

                // When the assistant forbids sending, the report is still written to
                // sentEventsFile and the log is cleared, so those events are never sent later.
                if (fusAssistant.actualSendingPermitted) {
                    sendMetricsAndResetLogFileUnsafe(fusAssistant, fusReport)
                } else {
                    reportSendingEventsUnsafe(fusReport, true)
                    resetLogFileUnsafe()

                    myLastSendAt = Clock.System.now()
                }
            } else {
                // When disabled, this only closes the sink; resetLogFileUnsafe opens no new one.
                resetLogFileUnsafe()
            }
        }
    }

    override suspend fun flushEventLogFile() {
        eventLogFileMutex.withLock {
            flushEventLogFileUnsafe()
        }
    }

    /**
     * When disabled the sink has already been closed, so flushing is skipped.
     */
    private suspend fun flushEventLogFileUnsafe() {
        if (enabled)
            eventLogFileSink?.flush()
    }

    override suspend fun enable(enabled: Boolean) {
        eventLogFileMutex.withLock {
            enableUnsafe(enabled)
        }
    }

    /**
     * A repeated value is a no-op and keeps the log. A real change closes the sink and, when
     * enabling, opens a new empty log, so events from before the switch are not sent. Baseline
     * metrics are then logged if a day has passed since the last ones.
     */
    private suspend fun enableUnsafe(enable: Boolean) {
        if (enabled == enable) return

        enabled = enable

        resetLogFileUnsafe()

        if (enable) {
            addBaselineMetrics()
        }
    }

    /**
     * Logs at most one heartbeat per five minutes, refreshing performance data first when metrics
     * are available.
     */
    private fun heartbeat() {
        val now = Clock.System.now()
        if (now >= myHeartbeatDumpedAt + 5.minutes) {
            performanceMetrics?.updatePerformanceData()
            logger.log(Fus.Counters.Performance.heartbeat)
            myHeartbeatDumpedAt = Clock.System.now()
        }
    }

    /**
     * Skips the period check but still needs an active assistant and takes the same lock, so it
     * waits for any write or send in progress.
     */
    override suspend fun forceSend() {
        flushReadSendAndReset()
    }

    /**
     * Logs only the fields that differ between the two settings, or all of them when forced; most
     * are reduced to an on/off state.
     */
    override fun addSettingsStates(newSettings: SelfSettings, oldSettings: SelfSettings, forced: Boolean) {
        if (forced || oldSettings.update.installAutomatically != newSettings.update.installAutomatically) {
            addToolboxSettingsState(
                ToolboxSettingsField.AUTOUPDATE_TOOLBOX,
                newSettings.update.installAutomatically
            )
        }
        if (forced || oldSettings.tools.updateAllAutomatically != newSettings.tools.updateAllAutomatically) {
            addToolboxSettingsState(
                ToolboxSettingsField.AUTOUPDATE_ALL_TOOLS,
                newSettings.tools.updateAllAutomatically
            )
        }
        if (forced || oldSettings.tools.createStartMenuShortcuts != newSettings.tools.createStartMenuShortcuts) {
            addToolboxSettingsState(
                ToolboxSettingsField.START_MENU_SHORTCUT_ALL_TOOLS,
                newSettings.tools.createStartMenuShortcuts
            )
        }
        // Only whether a hotkey is set is logged: an empty string gives off, any other value gives
        // on.
        if (forced || oldSettings.ui.hotkey != newSettings.ui.hotkey) {
            addToolboxSettingsState(ToolboxSettingsField.GLOBAL_HOTKEY, newSettings.ui.hotkey.isNotEmpty())
        }
        if (forced || newSettings.channelHistory != oldSettings.channelHistory) {
            // Rollback is on only when channelHistory is above 1: 2 gives on, 1 gives off.
            addToolboxSettingsState(ToolboxSettingsField.ROLLBACK, newSettings.channelHistory > 1)
        }
        if (forced || oldSettings.autostart != newSettings.autostart) {
            addToolboxSettingsState(ToolboxSettingsField.AUTORUN, newSettings.autostart)
        }
        if (forced || oldSettings.startMenuShortcut != newSettings.startMenuShortcut) {
            addToolboxSettingsState(ToolboxSettingsField.START_MENU_SHORTCUT, newSettings.startMenuShortcut)
        }
        if (forced || oldSettings.shellScripts.enabled != newSettings.shellScripts.enabled) {
            addToolboxSettingsState(ToolboxSettingsField.SHELL_SCRIPTS, newSettings.shellScripts.enabled)
        }
        if (forced || oldSettings.`internal`.multiWindowMode != newSettings.`internal`.multiWindowMode) {
            addToolboxSettingsState(ToolboxSettingsField.MULTIWINDOW_MODE, newSettings.`internal`.multiWindowMode)
        }
        val defaultPath = newSettings.install_location
        // Custom location is on only when install_location is non-empty and differs, as a string,
        // from the default data location; null, empty or the default path all give off.
        if (forced || oldSettings.install_location != defaultPath) {
            addToolboxSettingsState(ToolboxSettingsField.CUSTOM_LOCATION, !defaultPath.isNullOrEmpty() && defaultPath != StandardPaths.toolboxDataLocation.toString())
        }
        if (forced || newSettings.ui.backgroundEffects != oldSettings.ui.backgroundEffects) {
            addToolboxSettingsState(
                ToolboxSettingsField.USE_BACKGROUND_EFFECTS,
                newSettings.ui.backgroundEffects != BackgroundEffects.TurnOff
            )
        }
        if (forced || oldSettings.ui.theme != newSettings.ui.theme) {
            // Logs the chosen theme together with the effective light or dark look taken from
            // themeManager.
            logger.log(Fus.States.Settings.theme, newSettings.ui.theme, if (themeManager.isDarkTheme.value) Theme.Dark else Theme.Light)
        }
        if (forced || oldSettings.ui.language != newSettings.ui.language) {
            logger.log(Fus.States.Settings.language, newSettings.ui.language, true)
        }
        if (forced || oldSettings.proxy.type != newSettings.proxy.type) {
            logger.log(Fus.States.Settings.proxy, newSettings.proxy.type)
        }
    }

    /**
     * Runs at most once a day and logs how many service instances are Datalore instances.
     */
    override fun addServiceState(serviceManager: ServiceManager) {
        if (!isTimeToDump(myServiceStateDumpedAt)) {
            return
        }

        val serviceInstance = serviceManager.serviceInstances.value
        val numberOfDataloreInstances = serviceInstance.count { item ->
            item is DataloreServiceInstance
        }

        val whatsNewRef = 0

        logger.log(Fus.States.Common.services, numberOfDataloreInstances, whatsNewRef)
        myServiceStateDumpedAt = Clock.System.now()
    }

    override fun addToolStatuses(tools: Map<ChannelId, ToolInstance>) {
        // Daily summaries are due only when a day has passed and the map is non-empty. An empty
        // map leaves the timestamp unchanged, so the next non-empty call gets them.
        val showInitial = isTimeToDump(myToolsStatesDumpedAt) && tools.isNotEmpty()
        // Even when summaries are not due, addToolStates still logs channels not yet in
        // channelsDumped.
        addToolStates(tools, showInitial)
        addToolCountStates(tools, showInitial)

        if (showInitial) {
            myToolsStatesDumpedAt = Clock.System.now()
        }
    }

    /**
     * Logged at most once a day, timed with myIntellijPreferencesDumpedAt.
     */
    override fun addRegionState(region: UIRegion) {
        if (!isTimeToDump(myIntellijPreferencesDumpedAt)) {
            return
        }

        logger.log(Fus.States.Settings.region, region)
        myIntellijPreferencesDumpedAt = Clock.System.now()
    }

    private fun addStates() {
        if (!isTimeToDump(myStateDumpedAt)) {
            return
        }

        // Comparing against a fresh SelfSettings with forced set logs every settings field,
        // whatever the old values are.
        addSettingsStates(settingsManager.settings.value, SelfSettings(), forced = true)
        val storage = storageManager.storage.value
        logger.log(Fus.States.UI.tabs, storage.selectedMainPageTab)
        logger.log(Fus.States.UI.availableSubscriptions, storage.displayAvailableSubscriptions)
        logger.log(Fus.States.OS.name, OSforStatistics)
        logger.log(Fus.States.OS.version, OSFlavorForStatistics, OSVersionForStatistics)
        logger.log(Fus.States.OS.architecture, com.jetbrains.toolbox.OS.cpuArch)
        // Keychain state is logged only for a backend that keychainBackend maps to an enum.
        keychain.keychainBackend()?.let { logger.log(Fus.States.OS.keychain, it) }

        myStateDumpedAt = Clock.System.now()
    }

    override fun addUserStates(accountManager: AccountManager) {
        if (!isTimeToDump(myUserStateDumpedAt))
            return
        // Authenticated means the jba account source has an active account.
        logger.log(Fus.States.User.authenticated, accountManager.jba.activeAccount.value != null, false)
        myUserStateDumpedAt = Clock.System.now()
    }

    /**
     * Reads the whole log on the IO dispatcher. Blank lines are skipped, and a line that fails to
     * parse is logged and skipped, so one bad line does not drop the rest.
     */
    private suspend fun getRawEventsUnsafe(): List<LogEvent> = withContext(Dispatchers.IO) {
        val bufferedSource = fileSystem.source(logFile).buffer()

        buildList {
            bufferedSource.use {
                while(!bufferedSource.exhausted()) {
                    val line = bufferedSource.readUtf8Line()?.nullIfBlank ?: continue

                    try {
                        add(json.decodeFromString(LogEventSerializer, line))
                    } catch (e: Throwable) {
                        Logger.error(e, "Invalid event log entry encountered: $line ${e.message}")
                    }
                }
            }
        }
    }

    /**
     * Closes the current sink, which also writes out its buffer, and opens a fresh file only when
     * enabled; while disabled the field keeps the closed sink.
     */
    private suspend fun resetLogFileUnsafe() {
        eventLogFileSink?.close()
        if (enabled)
            initLogFileUnsafe()
    }

     /**
      * Creates the parent directories, then opens the file with okio, which replaces any existing
      * content, so the log always starts empty after a reset.
      */
     private suspend fun initLogFileUnsafe()
     {
         val directory = logFile.parent
         if (directory != null) {
             fileSystem.createDirectories(directory)
         }

         eventLogFileSink = fileSystem.sink(logFile).buffer()
     }

    /**
     * Logs one installed-tools record per channel not yet in channelsDumped and counts tool
     * features for the summary. The counts only cover channels logged in this call; on a daily
     * pass the set is cleared, so that means every channel.
     */
    private fun addToolStates(tools: Map<ChannelId, ToolInstance>, showInitial: Boolean) {
        var withCustomSettingsDirectories = 0
        var withCustomName = 0
        var withEAPEnabled = 0
        var withRunAsAdmin = 0
        var withRunInSplitMode = 0

        if (showInitial) {
            channelsDumped.clear()
        }

        tools.forEach { (channelId, toolInstance) ->
            if (channelsDumped.contains(channelId)) {
                return@forEach
            }

            val tool = toolInstance.tool
            val channel = toolInstance.channel
            val quality = channel.updateFilter.quality
            val intellij = channel.getIntellij()

            // Only channels with IntelliJ data can have customized directories; without it this is
            // false.
            val hasCustomDirectories =
                intellij?.ideDirectories?.run { isCustomized() } ?: false
            if (hasCustomDirectories) {
                withCustomSettingsDirectories++
            }

            val hasCustomName = channel.customName != null
            if (hasCustomName) {
                withCustomName++
            }

            // Channels whose quality order is above 10000 are counted under EAP_ENABLED.
            if (10000 < quality.order) {
                withEAPEnabled++
            }

            logger.logVararg(Fus.States.Common.installedTools) {
                this.product = tool.toolId
                this.build = tool.buildNumber
                // stayOn is the name of the pinned version, if any, and stayOnEnabled tells
                // whether one is pinned.
                this.stayOn = channel.updateFilter.version?.let { it.name }
                this.stayOnEnabled = channel.updateFilter.version != null
                this.autoupdateEnabled = channel.autoUpdate
                this.customDirectory = FusEnums.State.of(hasCustomDirectories)
                this.customName = FusEnums.State.of(hasCustomName)
                this.manuallyInstalled = false

                // Run-as-administrator is counted and reported only on Windows; elsewhere the
                // field is null.
                let {
                    val value = toolInstance.channel.runAsAdministrator
                    if (os.isWindows()) {
                        if (value) ++withRunAsAdmin

                        this.runAsAdmin = value
                    } else {
                        this.runAsAdmin = null
                    }
                }

                let {

                    // The tool must be an EphemeralTool or the cast throws. A null split mode
                    // state is logged as null, and only true is counted.
                    val splitModeState = intelliJSplitModeHelper.getSplitModeState(
                        toolInstance.channel,
                        toolInstance.tool as EphemeralTool
                    )
                    if (splitModeState == true) {
                        ++withRunInSplitMode
                    }

                    this.runInSplitMode = splitModeState
                }

                // The quality name is lowercased; heap size is set only when the xmx value is
                // non-blank.
                this.quality = quality.name.lowercase()
                intellij?.xmx?.nullIfBlank?.let {
                    this.heapSize = it
                }
            }

            // Marking the channel keeps it from being logged again until the next daily pass
            // clears the set.
            channelsDumped.add(channelId)
        }

        // Summaries are logged only on daily passes, each with a presence flag and its count. For
        // example, two renamed channels give RENAME_USAGES present with amount 2.
        if (showInitial) {

            addToolSettingsState(
                field = ToolSettingsField.CUSTOM_SETTINGS_DIRECTORIES,
                isPresent = withCustomSettingsDirectories > 0,
                amount = withCustomSettingsDirectories
            )
            addToolSettingsState(
                field = ToolSettingsField.RENAME_USAGES,
                isPresent = withCustomName > 0,
                amount = withCustomName
            )
            addToolSettingsState(
                field = ToolSettingsField.EAP_ENABLED,
                isPresent = withEAPEnabled > 0,
                amount = withEAPEnabled
            )
            addToolSettingsState(
                field = ToolSettingsField.RUN_AS_ADMIN,
                isPresent = withRunAsAdmin > 0,
                amount = withRunAsAdmin
            )
            addToolSettingsState(
                field = ToolSettingsField.RUN_IN_SPLIT_MODE,
                isPresent = withRunInSplitMode > 0,
                amount = withRunInSplitMode
            )
        }
    }

    /**
     * The tool count is logged only on daily passes.
     */
    private fun addToolCountStates(tools: Map<ChannelId, ToolInstance>, showInitial: Boolean) {
        if (!showInitial)
            return

        logger.log(Fus.States.Common.toolCount, tools.size, 0)
    }

    private fun addToolboxSettingsState(
        field: ToolboxSettingsField,
        state: Boolean,
    ) {
        logger.log(Fus.States.Settings.toolbox, field, FusEnums.State.of(state))
    }

    /**
     * amount is left out of the event when null; every caller here passes a count.
     */
    private fun addToolSettingsState(
        field: ToolSettingsField,
        isPresent: Boolean,
        amount: Int?
    ) {
        logger.logVararg(Fus.States.Settings.tools) {
            this.field = field
            this.state = FusEnums.State.of(isPresent)

            amount?.let { this.amount = it }
        }
    }

    /**
     * The test is strictly more than a day: a group dumped at 10:00 is not due at exactly 10:00
     * the next day, only after it. The epoch start value is always due.
     */
    private fun isTimeToDump(time: Instant) = (Clock.System.now() - time) > 1.days

    private fun addBaselineMetric(group: EventLogGroup) {
        logger.logBaseline(group)
    }

    /**
     * Returns null for an empty log, so nothing is sent or reported. Events that fail validation
     * are logged and dropped, and the rest are split into records of at most 200, so 450 valid
     * events give records of 200, 200 and 50. If every event fails validation, the report still
     * goes out with no records.
     */
    private suspend fun readMetricsFromFileUnsafe(fusAssistant: FusAssistant): ValidatedFusReport? {
        val events = getRawEventsUnsafe()
        if(events.isEmpty()) {
            return null
        }


        val validatedEvents = events
            .mapNotNull {
                fusAssistant.validateEvent(it).also { event ->
                    if (event == null) {
                        Logger.warn("Validation failed for event ${json.encodeToString(LogEventSerializer, it)}")
                    }
                }
            }

        val fusRecords = validatedEvents.chunked(200).map { eventList ->
            ValidatedFusRecord(eventList)
        }

        // The report is marked internal when internal settings are on or an automated test is
        // running.
        return ValidatedFusReport(
            "TB",
            deviceId(),
            "TB",
            settingsManager.settings.value.`internal`.enabled || isAutomatedTest(),
            fusRecords
        )
    }

    /**
     * Posts the report on the IO dispatcher. A connection failure keeps the log file, so its
     * events go out in the next period. Any other outcome, success or server failure, records the
     * report and clears the log, so events rejected by the server are not retried.
     */
    private suspend fun sendMetricsAndResetLogFileUnsafe(fusAssistant: FusAssistant, fusReport: ValidatedFusReport) {
        withContext(Dispatchers.IO) {
            val session = downloadManager.createSession()
            val requestBody = json.encodeToJsonElement(ValidatedFusReportSerializer, fusReport).jsonObject

            val (result, response) = session.post(fusAssistant.url, requestBody)

            if (result is DownloadResult.NotConnected) {
                Logger.error("Network error when sending statistics: ${result.error}")
                myLastSendAt = Clock.System.now()
                return@withContext
            }

            // Any result other than Failed counts as success.
            val successful = result !is DownloadResult.Failed

            if (!successful) {
                Logger.error("Statistics server error when sending statistics: ${(result as? DownloadResult.Failed)?.error} ${response.decodeToString()}")
            }

            reportSendingEventsUnsafe(fusReport, successful)
            resetLogFileUnsafe()

            myLastSendAt = Clock.System.now()
        }
    }

    /**
     * Logs the per-record event counts, such as "Sent 200, 200, 50 events". It then writes the
     * report to sentEventsFile, replacing its content, so the file keeps only the last report.
     */
    private fun reportSendingEventsUnsafe(fusReport: ValidatedFusReport, successful: Boolean) {
        Logger.info((if (successful) "Sent" else "Discarded") + " ${fusReport.records.joinToString { it.events.size.toString() }} events")

        val directory = sentEventsFile.parent
        if (directory != null) {
            fileSystem.createDirectories(directory)
        }

        val sink = fileSystem.sink(sentEventsFile, false).buffer()

        sink.use {
            json.encodeToBufferedSink(ValidatedFusReportSerializer, fusReport, sink)
        }
    }

    /**
     * At most once a day, logs a baseline entry for every counter and state group.
     */
    private fun addBaselineMetrics() {
        if (!isTimeToDump(myBaselineDumpedAt)) {
            return
        }

        val groups = Fus.Counters.groups + Fus.States.groups

        groups.forEach {
            addBaselineMetric(it)
        }

        myBaselineDumpedAt = Clock.System.now()
    }
}
