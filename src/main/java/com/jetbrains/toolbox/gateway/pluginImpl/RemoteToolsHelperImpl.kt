package com.jetbrains.toolbox.gateway.pluginImpl

import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.api.remoteDev.connection.RemoteToolsHelper
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.tools.ToolHintParser
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findEnvironment
import com.jetbrains.toolbox.tools.ToolSearchRule
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import org.tinylog.kotlin.Logger

/**
 * Resolves environment ids under this provider and turns hint strings into tool search rules.
 * Failures become an empty list or false; only cancellation is thrown.
 */
internal class RemoteToolsHelperImpl internal constructor(
    private val providerId: String,
    private val devEnvironmentManager: DevEnvironmentManager,
    private val toolHintParser: ToolHintParser,
    private val pluginScope: CoroutineScope
) : RemoteToolsHelper {

    private suspend fun getRawInterfaces(environmentId: String): RawInterfaces? =
        devEnvironmentManager.findEnvironment(DevEnvironmentId(DevEnvironmentProviderId(providerId), environmentId))?.let {
            // Uses the first non-null value from the raw interfaces flow.
            it.rawInterfaces?.firstNotNull()
        }

    override suspend fun getAvailableRemoteTools(environmentId: String, hint: String): List<String> {
        Logger.info("Received request to get available remote tools for environment $environmentId, hint: $hint")
        // A missing environment yields an empty list, the same result as no matching tools.
        val rawInterfaces = getRawInterfaces(environmentId) ?: run {
            Logger.error("Couldn't list available remote tools because the environment $environmentId doesn't exist")
            return emptyList()
        }

        val query = rawInterfaces.remoteIdeaToolBuildQuery
        val rules = toolHintParser.parse(hint)
        // The lambda form means the rules are only formatted when debug logging is enabled.
        Logger.debug { "Requested available tools query:\n${dumpRules(rules)}" }
        val tools = query.findAvailableTools(rules)

        // Each tool is returned as product code and build joined by a dash, e.g. "IU" and
        // "233.1234" give "IU-233.1234".
        return tools.map { it.productCode + "-" + it.buildNumber.toString() }
    }

    override suspend fun getInstalledRemoteTools(environmentId: String, hint: String): List<String> {
        Logger.info("Received request to get installed remote tools for environment $environmentId, hint: $hint")
        val rawInterfaces = getRawInterfaces(environmentId) ?: run {
            Logger.error("Couldn't list installed remote tools because the environment $environmentId doesn't exist")
            return emptyList()
        }

        val query = rawInterfaces.remoteIdeaToolBuildQuery
        val rules = toolHintParser.parse(hint)
        Logger.debug { "Requested installed tools query:\n${dumpRules(rules)}" }
        val tools = query.findInstalledTools(rules)

        return tools.map { it.productCode + "-" + it.buildNumber.toString() }
    }

    override suspend fun installRemoteTool(environmentId: String, hint: String): Boolean {
        Logger.info("Received request to install remote tool in environment $environmentId, hint: $hint")
        val rawInterfaces = getRawInterfaces(environmentId) ?: run {
            Logger.error("Couldn't install remote tool because the environment $environmentId doesn't exist")
            return false
        }

        val query = rawInterfaces.remoteIdeaToolBuildQuery
        val rules = toolHintParser.parse(hint)
        Logger.debug { "Requested tool installation by query:\n${dumpRules(rules)}" }
        // With no matching build, no install is attempted.
        val tool = query.findLatestAvailableTool(rules) ?: run {
            Logger.error("Couldn't find latest build of available tool $environmentId, hint: $hint")
            return false
        }

        Logger.info("Trying to install tool ${tool.productCode}-${tool.buildNumber} in environment: $environmentId")
        val toolStateManager = rawInterfaces.getToolStateManager(pluginScope)
        try {
            toolStateManager.install(tool.type, tool.versionName, tool.buildNumber, true)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Logger.error(t, "Failed to install remote tool in environment $environmentId, hint: $hint")
            return false
        }

        return true
    }

    private fun dumpRules(rules: Set<ToolSearchRule>) = rules.joinToString("\n") { " -${it.toPrettyString()}" }

}
