/*
 * Runs test-access commands against the CodeCanvas dev-environment provider, which is registered
 * under the "spaceport" id, and wraps each outcome in a TbeAccessCommandResult. Most commands look
 * that provider up in DevEnvironmentManager. They then go through its lazily built test actions or
 * through the login and new-environment pages it returns. Backend calls that fail become Failed
 * results. installFrontEnd instead throws on a missing environment or backend and returns local
 * paths of the installed frontend. All collaborators come from Koin, so a Koin context must be
 * running before any command is called.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.gateway.spaceport.CodeCanvasActions
import com.jetbrains.toolbox.gateway.spaceport.DevEnvCreationResult
import com.jetbrains.toolbox.gateway.spaceport.IdeType
import com.jetbrains.toolbox.gateway.spaceport.IdeVersionDetails
import com.jetbrains.toolbox.gateway.spaceport.Names
import com.jetbrains.toolbox.gateway.spaceport.Quality
import com.jetbrains.toolbox.gateway.spaceport.SpaceportLoginPage
import com.jetbrains.toolbox.gateway.spaceport.SpaceportNewEnvPage
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tbe.test.access.api.CodeCanvasRemoteDevToolInfo
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.tinylog.kotlin.Logger

class CodeCanvasCommandExecutor : KoinComponent {
    /**
     * Resolved from Koin on first use, not at construction, like the other injected fields.
     */
    private val devEnvironmentManager: DevEnvironmentManager by inject()

    private val intellijDirsPathResolver: IntellijDirectoriesPathResolver by inject()

    private val toolCounterpartManager: ToolCounterpartManager by inject()

    private val toolManager: ToolManager by inject()

    /**
     * Built once, on first access, from the provider's new-environment page. If no "spaceport"
     * provider is registered at that moment, first throws NoSuchElementException, and a page of
     * another type throws ClassCastException; Kotlin's lazy retries the initializer on the next
     * access after a throw.
     */
    private val actions: CodeCanvasActions by lazy {
        val codeCanvasEnvProvider = devEnvironmentManager.providers.value
            .first { it.id == DevEnvironmentProviderId("spaceport") }

        val page = codeCanvasEnvProvider.newEnvironmentPage() as SpaceportNewEnvPage
        page.testActions
    }

    /**
     * Suspends until the provider's environments flow emits a list that contains devEnvId, then
     * picks that entry from the list. There is no timeout here; if the flow completes first,
     * first() throws NoSuchElementException.
     */
    suspend fun findEnvironment(devEnvId: String): DevEnvironment {
        return devEnvironmentManager.providers.value
            .first { it.id == DevEnvironmentProviderId("spaceport") }
            .environments.filter { environments -> environments.any { it.id.environmentId == devEnvId } }.first()
            .first { it.id.environmentId == devEnvId }
    }

    fun initiateLogin(host: String): TbeAccessCommandResult {
        val codeCanvasEnvProvider = devEnvironmentManager.providers.value
            .first { it.id == DevEnvironmentProviderId("spaceport") }

        // A null override page is taken to mean the plugin is already authorized. Otherwise the
        // page must be a SpaceportLoginPage, and its login URL for host is returned as a
        // one-element list.
        return when (val overridePage = codeCanvasEnvProvider.overridePage()) {
            null -> TbeAccessCommandResult.Failed("CodeCanvas plugin is already authorized.")
            else -> {
                val page = overridePage as SpaceportLoginPage
                TbeAccessCommandResult.ListOfStrings(listOf(page.getLoginUrl(host)))
            }
        }
    }

    fun isPluginAuthorized(): TbeAccessCommandResult {
        return TbeAccessCommandResult.Bool(actions.authorized)
    }

    suspend fun createDevEnvironment(templateId: String): TbeAccessCommandResult {
        // A failed fetch and an unknown template id give different Failed messages; ids must match
        // exactly.
        val templates = actions.fetchTemplates().getOrElse {
            return TbeAccessCommandResult.Failed("Failed to fetch templates")
        }
        val template = templates.firstOrNull { it.id == templateId }
        if (template == null) {
            return TbeAccessCommandResult.Failed("Template with id $templateId not found")
        }

        Logger.debug("Creating dev environment with template ${template.name}.")

        val codeCanvasEnvProvider = devEnvironmentManager.providers.value
            .first { it.id == DevEnvironmentProviderId("spaceport") }
        // Asks the provider for a new-environment page on each call and uses that page's view
        // model, not the cached actions.
        val devEnvCreationViewModel =
            (codeCanvasEnvProvider.newEnvironmentPage() as SpaceportNewEnvPage).vm

        // A null result from createEnvironment is the only failure signal handled here.
        val created = devEnvCreationViewModel.createEnvironment(template)
            ?: return TbeAccessCommandResult.Failed("Failed to create dev environment")

        Logger.debug("Created dev environment ${created.id}.")
        // The caller gets the new id plus the IDE product code and build, which installFrontEnd
        // and runAfterCreationHandle take back as input.
        return TbeAccessCommandResult.CodeCanvasDevEnvCreationResult(
            devEnvId = created.id,
            productCode = created.ideType.productCode,
            ideBuild = created.ideVersionDetails.build
        )
    }

    suspend fun queryDevEnvStatus(devEnvId: String): TbeAccessCommandResult {
        // On success the status is the name of the state enum, as a one-element list; on failure
        // the exception's toString is embedded in the message.
        return actions.getDevEnvironment(devEnvId).fold(
            onSuccess = {
                TbeAccessCommandResult.ListOfStrings(listOf(it.state.name))
            },
            onFailure = {
                TbeAccessCommandResult.Failed("Failed to get dev environment status: $it")
            }
        )
    }

    suspend fun stopDevEnvironment(devEnvId: String): TbeAccessCommandResult {
        // A failure with a null message yields the text "null", because toString is called on the
        // nullable message.
        return actions.stopDevEnvironment(devEnvId).fold(
            onSuccess = { TbeAccessCommandResult.Ok },
            onFailure = { TbeAccessCommandResult.Failed(it.message.toString()) }
        )
    }

    suspend fun deleteDevEnvironment(devEnvId: String): TbeAccessCommandResult {
        return actions.deleteDevEnvironment(devEnvId).fold(
            onSuccess = { TbeAccessCommandResult.Ok },
            onFailure = { TbeAccessCommandResult.Failed(it.message.toString()) }
        )
    }

    suspend fun installFrontEnd(
        devEnvId: String,
        remoteDevToolInfo: CodeCanvasRemoteDevToolInfo,
    ): TbeAccessCommandResult.LocalToolInfo {
        val (productCode, version) = remoteDevToolInfo
        val devEnvironment = findEnvironment(devEnvId)
        // Waits for the first non-null raw interface of the environment, which supplies the remote
        // tool service.
        val toolInfo = devEnvironment.rawInterfaces.firstNotNull()
        val toolService = toolInfo.remoteToolService
        Logger.info("Installing frontend for dev env $devEnvId and ide $productCode $version")

        // Takes the first group of installed tools that holds an entry whose build-number string
        // equals version exactly. The whole group is kept and logged below, not only the matching
        // entry.
        val installedTools = toolService.getOrderedInstalledTools().firstOrNull {
            val installedTool = it.firstOrNull { (_, toolDescription) ->
                toolDescription.buildNumber.toString() == version
            }

            installedTool != null
        }

        if (installedTools == null) {
            throw NoSuchElementException("Backend $productCode $version is not installed on remote dev environment.")
        }

        val installedToolsStr = installedTools.map { it ->
            mapOf(
                "tool" to it.second.toolId,
                "build" to it.second.buildNumber
            )
        }

        Logger.info("Backend is already installed. Installed tools: $installedToolsStr")

        Logger.info("Installing frontend $version for tool $productCode.")

        // Hyphens are stripped from productCode so the split below always cuts right after it:
        // productCode "I-U" and version "241.1-2" give "IU-241.1-2" and then "241.1-2". With limit
        // 2, hyphens inside version survive.
        val findId = "${productCode.replace("-", "")}-$version"
        val buildNumberOnly = findId.split("-", limit = 2)[1]

        val counterpart = ToolCounterpart.IntelliJToolCounterpart.create(BuildNumber(buildNumberOnly))
        // The second element of the installed pair is the channel whose state is read next.
        val toolPair = toolCounterpartManager.install(counterpart)
        // Suspends until that channel's state flow reports Idle, so the tool and installation
        // directory read below come from a settled install.
        val frontendTool = toolManager.state[toolPair!!.second]!!
            .filterIsInstance<ChannelState.Idle>()
            .first()
        Logger.info("Frontend installed: $frontendTool")
        val toolInstance = ToolInstance(frontendTool.channel, frontendTool.tool)
        val frontendDefaultConfigDir = intellijDirsPathResolver.resolveConfigurationDirectoryPath(toolInstance)
        // requireNotNull throws IllegalArgumentException when the resolved configuration path is
        // blank.
        return TbeAccessCommandResult.LocalToolInfo(
                null,
                configPath = requireNotNull(frontendDefaultConfigDir.toString().nullIfBlank),
                installationPath = frontendTool.channel.installationDirectory.toString(),
                buildNumber = frontendTool.tool.buildNumber.toString(),
            )
    }

    suspend fun getSshConnectionCommand(devEnvId: String): TbeAccessCommandResult {
        // A failed fetch and an id absent from the list both end in the same "not found" result.
        val ret = actions.fetchDevEnvironments().getOrNull()?.firstOrNull { it.id == devEnvId }
            ?: return TbeAccessCommandResult.Failed("Dev environment $devEnvId not found")
        // Null when the environment has no SSH parameters or they carry no connection string; both
        // cases fail below.
        val sshConnectionCommand = ret.sshConnectionParams?.sshConnectionStringVal

        return when (sshConnectionCommand) {
            null -> TbeAccessCommandResult.Failed("Failed to get SSH params for $devEnvId. Check if SSH connection is configured.")
            else -> {
               TbeAccessCommandResult.ListOfStrings(listOf(sshConnectionCommand))
            }
        }
    }

    suspend fun getSshKeys(devEnvId: String) : TbeAccessCommandResult.ListOfStrings {
        // A failed key fetch is reported as an empty list, not as an error. Each key becomes
        // "comment:publicKey".
        val sshKeyData = actions.getSshKeys(devEnvId).getOrElse { listOf() }
        val sshKeys = sshKeyData.map {
            "${it.comment}:${it.publicKey}"
        }
        return TbeAccessCommandResult.ListOfStrings(sshKeys)
    }

    fun runAfterCreationHandle(devEnvId: String, remoteDevToolsInfo: CodeCanvasRemoteDevToolInfo): TbeAccessCommandResult {
        val (productCode, version) = remoteDevToolsInfo
        val codeCanvasEnvProvider = devEnvironmentManager.providers.value
            .first { it.id == DevEnvironmentProviderId("spaceport") }

        val newEnvPage = codeCanvasEnvProvider.newEnvironmentPage() as SpaceportNewEnvPage
        // Only devEnvId, productCode and version come from the caller; every other field of the
        // creation result is a fixed literal.
        newEnvPage.afterCreationHandle(
            DevEnvCreationResult(
                id = devEnvId,
                ideType = IdeType(
                    "<unused>",
                    "<unused>",
                    productCode,
                    Names("<unused>", "<unused>", "<unused>", "<unused>", false),
                    "<unused>",
                    "<unused>"
                ),
                ideVersionDetails = IdeVersionDetails(
                    "<unused>",
                    version,
                    Quality("<unused>", -1)
                )
            )
        )
        return TbeAccessCommandResult.Ok
    }

    suspend fun collectRemoteLogs(devEnvId: String, backEndChannelId: ChannelId): TbeAccessCommandResult {
        // Runs the log collection on the IO dispatcher, passing this coroutine scope to the
        // three-argument collectRemoteLogs with the channel id before the environment id.
        return withContext(Dispatchers.IO) {
            collectRemoteLogs(this, backEndChannelId, devEnvId)
        }
    }
}
