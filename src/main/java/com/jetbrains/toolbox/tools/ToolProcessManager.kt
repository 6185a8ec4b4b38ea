/*
 * Declares access to running tool processes and the launching of new ones. It offers process sets
 * for all tools or for one channel, status maps per channel and per project, and lookups by pid or
 * channel id. Each query suspends and returns a StateFlow.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolProcess
import kotlinx.coroutines.flow.StateFlow

interface ToolProcessManager {
    suspend fun getProcessesForChannel(channelId: ChannelId): StateFlow<Set<ToolProcess>>
    suspend fun getProcesses(): StateFlow<Set<ToolProcess>>
    suspend fun getStatusPerChannel(): StateFlow<Map<ChannelId, ToolStatus>>
    suspend fun getStatusPerProject(): StateFlow<Map<ProjectId, ProjectStatus>>
    /**
     * Unlike ToolLaunchManager, this launch suspends and returns the resulting ToolProcess, and it
     * also accepts handlers for standard output and standard error and ToolParameters.
     */
    suspend fun launchTool(
        channelId: ChannelId,
        toolId: ApplicationType,
        projectPath: String? = null,
        launchArguments: List<String>? = null,
        runAsMode: RunAsMode? = null,
        runInSplitMode: Boolean? = null,
        stdoutHandler: ProcessOutputHandler? = null,
        stderrHandler: ProcessOutputHandler? = null,
        parameters: ToolParameters? = null,
    ): ToolProcess
    /**
     * Both lookups return null when no matching process is found.
     */
    suspend fun findByPid(pid: Pid): ToolProcess?
    suspend fun findByChannelId(channelId: ChannelId): ToolProcess?
}
