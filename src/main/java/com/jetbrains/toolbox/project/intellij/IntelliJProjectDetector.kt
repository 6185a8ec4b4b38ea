/*
 * Keeps a flow of IntelliJ projects read from recent-projects files and refreshes it from four
 * sources: file watcher events, refresh trigger events, tool model changes and changes to the
 * available tools. A full rescan asks the scanner for the current recent-projects files, syncs the
 * file watcher to that set under a mutex, then scans every file and replaces the state. A watcher
 * event rescans only the known files whose path matches and merges the result into the existing
 * state. The recent-projects file set is shared between the watcher collector and full rescans.
 */
package com.jetbrains.toolbox.project.intellij

import com.jetbrains.toolbox.common.coroutines.flow.onChange
import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.intellij.getIntellij
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.intellij.getIntellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.ManagedToolProjectSource
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.ProjectRefreshTrigger
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

internal class IntelliJProjectDetector(
    private val availableTools: StateFlow<AvailableTools>,
    private val toolManager: ToolManager,
    private val intelliJProjectScanner: IntelliJProjectScanner,
    private val fileSystemWatcher: FileSystemWatcher,
    private val projectRefreshTrigger: ProjectRefreshTrigger,
    coroutineScope: CoroutineScope
) : ProjectDetector {
    private val fileWatcherLock = Mutex()
    /**
     * Set by the last full rescan that saw a different file list; the watcher collector reads it
     * to decide which events matter, and it is written only inside fileWatcherLock.
     */
    private var recentProjectsFiles: Collection<RecentProjectsFile> = emptySet()

    private val _state = MutableStateFlow<Collection<DetectedProject>>(emptySet())

    override val state: StateFlow<Collection<DetectedProject>> = _state.asStateFlow()

    init {
        coroutineScope.launch {
            fileSystemWatcher.events.collect { event ->
                val matchingRecentProjectsFiles = recentProjectsFiles.filter { it.path == event.file }.toSet()
                if (matchingRecentProjectsFiles.isEmpty()) {
                    return@collect
                }

                Logger.debug("Detecting IntelliJ projects from '${event.file}' because of file watcher event")
                val updatedProjects = doScan(matchingRecentProjectsFiles)
                val matchingRecentProjectsFilePaths = matchingRecentProjectsFiles.map { it.path }.toSet()
                // Drop sources coming from the changed files, then add the freshly detected projects
                _state.update { prev ->
                    prev.mapNotNull { project ->
                        val updatedSource =
                            project.source.filterNot  {
                                it is ManagedToolProjectSource && it.sourceFile in matchingRecentProjectsFilePaths
                            }.toSet()

                        // A project whose sources all came from the changed files is dropped. If
                        // the rescan still finds it, it returns through updatedProjects. For
                        // example, sources {A from X, B from Y} with X changed leave only B.
                        if (updatedSource.isEmpty()) {
                            null
                        } else {
                            project.copy(source = updatedSource)
                        }
                    }.toSet() + updatedProjects
                }
            }
        }

        // UNDISPATCHED starts collecting at once in the calling thread, so the subscription exists
        // before init returns. collectLatest cancels an unfinished scan when a newer trigger
        // arrives.
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            projectRefreshTrigger.events.collectLatest {
                _state.value = doScan()
            }
        }

        coroutineScope.launch {
            toolManager.model.onChange { prev, next ->
                if (shouldScanOnModelChange(prev, next)) _state.value = doScan()
            }
        }

        coroutineScope.launch {
            // As a StateFlow, availableTools hands its current value to the collector, so a scan
            // runs at start; collectLatest abandons a scan that a newer value overtakes.
            availableTools.collectLatest {
                _state.value = doScan()
            }
        }
    }

    /**
     * True when the channel count differs, a channel id is new, or a channel's IntelliJ data or
     * its tool's intellijExtension changed. With equal sizes, a removed id implies a new one, so
     * prev {a}, next {b} returns true.
     */
    private fun shouldScanOnModelChange(
        prev: Map<ChannelId, ChannelState>,
        next: Map<ChannelId, ChannelState>
    ): Boolean {
        return if (prev.size == next.size) {
            next.any {
                val prevChannelState = prev[it.key]
                if (prevChannelState == null) {
                    true
                } else {
                    !(prevChannelState.channel.getIntellij() == it.value.channel.getIntellij() &&
                        prevChannelState.tool.intellijExtension == it.value.tool.intellijExtension)
                }
            }
        } else {
            true
        }
    }

    /**
     * Groups entries by path so each file is read once with every tool that shares it: two entries
     * for path P with tools T1 and T2 give one call with [T1, T2].
     */
    private suspend fun doScan(filesToScan: Collection<RecentProjectsFile>): Set<DetectedProject> {
        return buildSet {
            for ((path, recentProjectFiles) in filesToScan.groupBy { it.path }) {
                val detectedProjectsFromFile = intelliJProjectScanner.detectProjectsFromFile(path, recentProjectFiles.map { it.tool })
                addAll(detectedProjectsFromFile)
            }
        }
    }

    private suspend fun doScan(): Set<DetectedProject> {
        val model = toolManager.model.value
        val toolsWithVersions = availableTools.value.tools
        val allRecentProjectFiles = intelliJProjectScanner.getRecentProjectsFiles(model, toolsWithVersions)
        // The lock keeps concurrent full rescans from interleaving watcher updates. For example,
        // old paths {P, Q} and new {Q, R} watch R and stop watching P.
        fileWatcherLock.withLock {
            if (allRecentProjectFiles != recentProjectsFiles) {
                val oldFiles = recentProjectsFiles.map { it.path }.toSet()
                val newFiles = allRecentProjectFiles.map { it.path }.toSet()
                fileSystemWatcher.watch(*(newFiles - oldFiles).toTypedArray())
                fileSystemWatcher.stopWatching(*(oldFiles - newFiles).toTypedArray())
                recentProjectsFiles = allRecentProjectFiles
            }
        }
        return doScan(allRecentProjectFiles)
    }
}
