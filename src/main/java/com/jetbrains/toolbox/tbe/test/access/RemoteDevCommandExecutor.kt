/*
 * Drives remote-development test steps against an SSH dev environment: registering it, authorizing
 * a JBA account on the remote agent, installing a remote IDE with a matching local frontend,
 * launching it and collecting logs. The suspend operations first resolve the environment through
 * findEnvironment, which suspends until the SSH provider lists an environment for the connection's
 * host and port, so the environment has to be added beforehand, for example by createEnvironment.
 * The remote side is reached through the environment's raw interfaces: RPC client, remote tool
 * service and tool launch manager. Success is reported as TbeAccessCommandResult values, and
 * failures surface as exceptions.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.gateway.remote.JBAuthenticationService
import com.jetbrains.toolbox.gateway.ssh.SshNewEnvPage
import com.jetbrains.toolbox.gateway.ssh.model.Endpoint
import com.jetbrains.toolbox.gateway.utils.DtoMappers
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tbe.test.access.api.AccountData
import com.jetbrains.toolbox.tbe.test.access.api.Connection
import com.jetbrains.toolbox.tbe.test.access.api.IdeId
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.rpc.withService
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.tinylog.kotlin.Logger

class RemoteDevCommandExecutor : KoinComponent {
    /**
     * Collaborators are resolved lazily from Koin on first access, not when the executor is
     * constructed.
     */
    private val environmentViewManagerFactory: EnvironmentViewManagerFactory by inject()
    private val devEnvironmentManager: DevEnvironmentManager by inject()
    private val toolManager: ToolManager by inject()
    private val toolCounterpartManager: ToolCounterpartManager by inject()

    private val accountManager: AccountManager by inject()

    private val intellijDirsPathResolver: IntellijDirectoriesPathResolver by inject()

    suspend fun findEnvironment(connection: Connection): DevEnvironment {
        // Reads the current provider snapshot without waiting, so first throws
        // NoSuchElementException if no provider with id "ssh" is registered yet.
        val pr = this.devEnvironmentManager.providers.value.first { provider ->
            provider.id == DevEnvironmentProviderId("ssh")
        }
        val regex = Regex("(?<![\\w.-])${Regex.escape("${connection.hostAddress}:${connection.port}")}(?!\\d)")
        // Waits until the SSH provider lists an environment matching host and port
        return pr.environments.filter { envs -> envs.any { regex.containsMatchIn(it.id.environmentId) } }.first()
            .first { regex.containsMatchIn(it.id.environmentId) }
    }

    suspend fun authorizeOnAgent(connection: Connection, account: AccountData): TbeAccessCommandResult.Ok {
        val environment = this.findEnvironment(connection)
        // Suspends until the environment exposes non-null raw interfaces, which are needed for the
        // RPC client.
        val rpcClient = environment.rawInterfaces.firstNotNull().rawRpcClient
        // The JBA login is passed as both the user name and the JBA login.
        val acc = AccountProvider.provideAccount(
            userName = account.jbaLogin,
            password = account.password,
            jbaLogin = account.jbaLogin,
            email = account.email,
        )
        // The same credentials are registered in the local account manager first and then sent to
        // the remote agent's authentication service over RPC.
        this.accountManager.jba.handleCredentials(acc.account, acc.authorization)
        val authService = rpcClient.withService<JBAuthenticationService>()
        authService.handleCredentials(acc)
        return TbeAccessCommandResult.Ok
    }

    fun createEnvironment(connection: Connection): TbeAccessCommandResult.Ok {
        // Not suspending, so unlike findEnvironment this relies on the SSH provider already being
        // present in the current snapshot.
        val pr = this.devEnvironmentManager.providers.value.first { provider ->
            provider.id == DevEnvironmentProviderId("ssh")
        }

        // The cast throws ClassCastException if the provider's new-environment page is not an
        // SshNewEnvPage.
        val uiPage = pr.newEnvironmentPage() as SshNewEnvPage
        val singleInputValue = "${connection.userName}@${connection.hostAddress}:${connection.port}"
        val endpoint = Endpoint(
            host = connection.hostAddress,
            port = connection.port,
            userName = connection.userName,
            privateKeyPaths = mutableListOf(connection.pathToPrivateKey),
        )
        Logger.info("Adding new environment: $singleInputValue, $endpoint")
        uiPage.addNewEnvironment(singleInputValue, endpoint)
        Logger.info("New environment added")
        return TbeAccessCommandResult.Ok
    }

    suspend fun installRemoteTool(
        connection: Connection,
        ideId: IdeId,
        qualityName: String = "Nightly",
    ): TbeAccessCommandResult.RemoteDevToolsInfo {
        val environment = this.findEnvironment(connection)
        val rawInterfaces = environment.rawInterfaces.firstNotNull()
        val toolService = rawInterfaces.remoteToolService

        // Gives the version lookup 30 seconds; a timeout yields null, which becomes a
        // NoSuchElementException naming the IDE and quality.
        val intelijVersion = withTimeoutOrNull(30.seconds) {
            findVersion(toolService, ideId.id, qualityName)
        } ?: throw NoSuchElementException("no tool $ideId with quality '$qualityName' found")

        val buildNumber = intelijVersion.latestBuild.id

        Logger.info("Installing tool: $ideId, $buildNumber")
        toolService.install(ApplicationType(ideId.id), intelijVersion.versionName, buildNumber, false)

        Logger.info("Await tool installation")
        // Suspends until the remote installed-tools list contains the requested build number. Only
        // the build number is compared, not the tool id.
        val installed = toolService.getOrderedInstalledTools().first { tools ->
            tools.any { (_, tool) -> tool.buildNumber == buildNumber }
        }
        Logger.info("Await finished. Installed tools: ${
            installed.map {
                mapOf(
                    "tool" to it.second.toolId,
                    "build" to it.second.buildNumber
                )
            }
        }")

        Logger.info("Install frontend $buildNumber for tool $ideId")
        // The local frontend counterpart is created for the same build number as the remote
        // backend.
        val buildSpec = ToolCounterpart.IntelliJToolCounterpart.create(buildNumber)
        val installedFrontend = this.toolCounterpartManager.install(buildSpec)
        // Throws NullPointerException if the counterpart install returns null or the tool manager
        // has no state for the channel; otherwise waits for the channel to reach Idle.
        val frontend = this.toolManager.state[installedFrontend!!.second]!!.filterIsInstance<ChannelState.Idle>()
            .first()
        Logger.info("Frontend installed: $frontend")

        // Picks the backend by tool id from the snapshot captured when installation was confirmed;
        // first throws if no entry has that id.
        val backend = installed.first { (_, tool) -> tool.toolId == ApplicationType(ideId.id) }
        // Short-lived IO scope with its own Job, handed to backendSettings and cancelled right
        // after, so work started in it does not outlive this call.
        val iHateOurIntegrationTests = CoroutineScope(Dispatchers.IO + Job())
        // runBlocking blocks the calling thread until the settings are returned, even though this
        // function itself suspends.
        val backendSettings = runBlocking {
            backendSettings(rawInterfaces, iHateOurIntegrationTests, backend)
        }
        iHateOurIntegrationTests.cancel()
        Logger.info("Backend settings: $backendSettings")

        val backendInstallationPath = backendSettings.installLocation.fullPath.toString()
        val frontend2 = ToolInstance(frontend.channel, frontend.tool)
        // nullIfBlank turns an empty resolved path into null, so the requireNotNull below fails
        // with IllegalArgumentException instead of returning a blank directory.
        val frontendDefaultConfigDir =
            this.intellijDirsPathResolver.resolveConfigurationDirectoryPath(frontend2).toString().nullIfBlank
        // Throws IllegalArgumentException if the backend settings carry no IntelliJ options or
        // default settings location.
        val backendDefaultConfigDir =
            requireNotNull(backendSettings.intelliJOptions?.defaultSettingsLocation?.toString())
        requireNotNull(frontendDefaultConfigDir)

        // The result lists the backend info first and the frontend info second; both use the
        // requested IDE id.
        return TbeAccessCommandResult.RemoteDevToolsInfo(
            TbeAccessCommandResult.ToolInfo(
                id = ideId,
                version = backend.second.buildNumber.toString(),
                installationPath = backendInstallationPath,
                channelId = backend.first.value,
                defaultConfigDir = backendDefaultConfigDir
            ),
            TbeAccessCommandResult.ToolInfo(
                id = ideId,
                version = frontend.tool.buildNumber.toString(),
                installationPath = frontend.channel.installationDirectory.toString(),
                channelId = installedFrontend.second.value,
                defaultConfigDir = frontendDefaultConfigDir
            ),
        )
    }

    suspend fun runIdeInRemoteDevMode(connection: Connection, ideId: IdeId, projectPath: String?): TbeAccessCommandResult.Ok {
        val environment = this.findEnvironment(connection)
        // The factory may return null for this environment id, which is turned into an
        // IllegalStateException.
        val envViewManager = this.environmentViewManagerFactory.create(environment.id)
            ?: error("Can't create environment view manager")

        val listViewModel = envViewManager.toolsListViewModel.firstNotNull()
        val rawInterfaces = environment.rawInterfaces.firstNotNull()
        val toolService = rawInterfaces.remoteToolService
        val channelId = findRemoteChannelId(toolService, ideId)
        Logger.info("Channel id: $channelId for tool $ideId")

        // Without a project path the IDE is started through the tools list view model; with one,
        // it goes directly to the remote tool launch manager so the path can be passed.
        if (projectPath == null) {
            listViewModel.launchTool(channelId, toolId = ApplicationType(ideId.id))
        } else {
            rawInterfaces.toolLaunchManager.launchTool(channelId, toolId = ApplicationType(ideId.id), projectPath = projectPath)
        }
        return TbeAccessCommandResult.Ok
    }

    /**
     * Runs on the IO dispatcher and delegates to the collectLogs function that takes this executor
     * and the raw channel id string.
     */
    suspend fun collectLogs(connection: Connection, backendChannelId: ChannelId): TbeAccessCommandResult = withContext(Dispatchers.IO) {
        collectLogs(this@RemoteDevCommandExecutor, backendChannelId.value, connection)
    }

    public suspend fun findRemoteChannelId(toolManipulationService: ToolManipulationService, ideId: IdeId): ChannelId {
        // Suspends until some installed-tools snapshot contains the IDE, then takes the channel id
        // of the first matching entry in that snapshot.
        val toolInstance = toolManipulationService.getOrderedInstalledTools()
            .filter { tools -> tools.any { (_, tool) -> tool.toolId == ApplicationType(ideId.id) } }
            .first().first { (_, tool) ->
                tool.toolId == ApplicationType(ideId.id)
            }.first
        // The remote channel id is converted to a local ChannelId through DtoMappers.
        return with(DtoMappers) { toolInstance.value.toLocal() }
    }
}
