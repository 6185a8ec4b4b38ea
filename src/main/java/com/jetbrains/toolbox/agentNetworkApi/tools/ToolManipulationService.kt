/*
 * The agent's tool catalogue API in two shapes: members returning Flow go through
 * callServerStreaming, and suspend members make one request and await one result through call. The
 * stub turns each member into an RpcCall carrying its string name and arguments. The companion
 * descriptor lists the same names with result types, parameter lists and named invokator objects.
 * Calls address either one installed tool by RemoteChannelId or a catalogue build by
 * ApplicationType, version name and build number. install, update, uninstall, updateToSkipped and
 * downgrade each have a matching can-call returning a result object.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolBuildDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolsListDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.FreshnessPeriodDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.PreInstallCheckResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UninstallResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.WhatsNewDto
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.AvailableVersions
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.RpcCall
import kotlinx.rpc.RpcClient
import kotlinx.rpc.annotations.Rpc
import kotlinx.rpc.descriptor.RpcCallable
import kotlinx.rpc.descriptor.RpcCallableDefault
import kotlinx.rpc.descriptor.RpcParameterDefault
import kotlinx.rpc.descriptor.RpcServiceDescriptor
import kotlinx.rpc.descriptor.RpcTypeDefault
import kotlin.reflect.typeOf

/**
 * The agent's tool catalogue and install operations for one remote host: flows stream state, the
 * rest are one-shot calls. Written by hand as the kRPC compiler plugin would generate it; the
 * invokators beside this file run the calls on the serving side.
 */
@Rpc
interface ToolManipulationService {
    /**
     * These three streams are properties, and the stub implements them with custom getters, so
     * every read builds a new RpcCall and returns a new Flow rather than a shared one; keep a
     * reference if one stream is wanted.
     */
    val autoUpdates: Flow<RemoteChannelId>
    val availableToolsList: Flow<AvailableToolsListDto>
    val toolFreshness: Flow<Map<ApplicationType, FreshnessPeriodDto>>
    /**
     * The nullable element type here is repeated as type<ToolDescriptionDto?>() in the descriptor;
     * typeOf keeps the question mark as part of the type, so interface, stub and descriptor must
     * change their nullability together.
     */
    fun getInstalledTool(channelId: RemoteChannelId): Flow<ToolDescriptionDto?>
    /**
     * Takes the same triple as canInstall and install, and returns the RemoteChannelId paired with
     * the description, which is the key the channel-based calls below take.
     */
    fun findInstalledTool(toolId: ApplicationType, versionName: String, buildNumber: BuildNumber): Flow<Pair<RemoteChannelId, ToolDescriptionDto>?>
    fun getAvailableToolBuild(toolId: ApplicationType, versionName: String, buildNumber: BuildNumber): Flow<AvailableToolBuildDto?>
    /**
     * The stream's elements are non-null AvailableVersions, while getLatestAvailableVersions
     * returns AvailableVersions?; the descriptor declares each with matching nullability, so keep
     * that difference when editing either one.
     */
    fun getAvailableVersions(toolId: ApplicationType): Flow<AvailableVersions>
    fun getAvailableTool(toolId: ApplicationType): Flow<AvailableToolDescriptionDto?>
    /**
     * The default null also applies when calling through the stub: Kotlin takes defaults from the
     * overridden interface member, so getOrderedInstalledTools() sends a one-element argument
     * array holding null, and the descriptor declares ApplicationType? for it.
     */
    fun getOrderedInstalledTools(toolId: ApplicationType? = null): Flow<List<Pair<RemoteChannelId, ToolDescriptionDto>>>
    fun getInstalledToolsNumber(toolId: ApplicationType? = null): Flow<Int>
    fun getWhatsNew(channelId: RemoteChannelId): Flow<WhatsNewDto?>
    /**
     * One-shot counterpart of getOrderedInstalledTools: one request, one list, instead of a stream
     * of lists; it shares the same nullable toolId default.
     */
    suspend fun getLatestOrderedInstalledTools(toolId: ApplicationType? = null): List<Pair<RemoteChannelId, ToolDescriptionDto>>
    suspend fun getLatestAvailableVersions(toolId: ApplicationType): AvailableVersions?
    suspend fun resolveToolId(productCode: String): ApplicationType?
    suspend fun getToolInfo(channelId: RemoteChannelId): Pair<ApplicationType, BuildNumber>?
    suspend fun revealed(toolId: ApplicationType)
    suspend fun explored(toolId: ApplicationType)
    /**
     * Each can-call takes the same arguments as its action and returns a result object
     * (UninstallResultDto for uninstall, PreInstallCheckResultDto otherwise), while the action
     * itself returns Unit; nothing in this interface makes the action wait for the check.
     */
    suspend fun canInstall(toolId: ApplicationType, versionName: String, buildNumber: BuildNumber): PreInstallCheckResultDto
    /**
     * isUnmanaged is sent only with install; canInstall receives the other three arguments and
     * nothing else.
     */
    suspend fun install(toolId: ApplicationType, versionName: String, buildNumber: BuildNumber, isUnmanaged: Boolean)
    suspend fun canUpdate(channelId: RemoteChannelId): PreInstallCheckResultDto
    suspend fun update(channelId: RemoteChannelId)
    /**
     * Takes no arguments, so its RpcCall carries an empty array and its descriptor entry lists no
     * parameters.
     */
    suspend fun updateAll()
    suspend fun canUninstall(channelId: RemoteChannelId): UninstallResultDto
    suspend fun uninstall(channelId: RemoteChannelId)
    suspend fun cancel(channelId: RemoteChannelId)
    suspend fun skipUpdate(channelId: RemoteChannelId, buildNumber: BuildNumber)
    suspend fun canUpdateToSkipped(channelId: RemoteChannelId): PreInstallCheckResultDto
    suspend fun updateToSkipped(channelId: RemoteChannelId)
    suspend fun canDowngrade(channelId: RemoteChannelId): PreInstallCheckResultDto
    suspend fun downgrade(channelId: RemoteChannelId)

    /**
     * Client side of the service: every member forwards to rpcClient, and rpcStubId goes into
     * every RpcCall this stub builds; both are fixed at construction.
     */
    class `$rpcServiceStub`(private val rpcStubId: Long, private val rpcClient: RpcClient) : ToolManipulationService {
        // The string name must equal the callableMap key and the argument order must equal the
        // descriptor's parameter order. Nothing here checks either, so a typo or a swapped pair of
        // arguments is only noticed on the serving side.
        private fun call(name: String, vararg args: Any?) = RpcCall(Companion, name, arrayOf(*args), rpcStubId)
        override val autoUpdates: Flow<RemoteChannelId> get() = rpcClient.callServerStreaming(call("autoUpdates"))
        override val availableToolsList: Flow<AvailableToolsListDto> get() = rpcClient.callServerStreaming(call("availableToolsList"))
        override val toolFreshness: Flow<Map<ApplicationType, FreshnessPeriodDto>> get() = rpcClient.callServerStreaming(call("toolFreshness"))
        override fun getInstalledTool(channelId: RemoteChannelId): Flow<ToolDescriptionDto?> = rpcClient.callServerStreaming(call("getInstalledTool", channelId))
        override fun findInstalledTool(toolId: ApplicationType, versionName: String, buildNumber: BuildNumber): Flow<Pair<RemoteChannelId, ToolDescriptionDto>?> = rpcClient.callServerStreaming(call("findInstalledTool", toolId, versionName, buildNumber))
        override fun getAvailableToolBuild(toolId: ApplicationType, versionName: String, buildNumber: BuildNumber): Flow<AvailableToolBuildDto?> = rpcClient.callServerStreaming(call("getAvailableToolBuild", toolId, versionName, buildNumber))
        override fun getAvailableVersions(toolId: ApplicationType): Flow<AvailableVersions> = rpcClient.callServerStreaming(call("getAvailableVersions", toolId))
        override fun getAvailableTool(toolId: ApplicationType): Flow<AvailableToolDescriptionDto?> = rpcClient.callServerStreaming(call("getAvailableTool", toolId))
        // Overrides may not restate defaults, which is why toolId has none here; callers through
        // this type still get the interface's null.
        override fun getOrderedInstalledTools(toolId: ApplicationType?): Flow<List<Pair<RemoteChannelId, ToolDescriptionDto>>> = rpcClient.callServerStreaming(call("getOrderedInstalledTools", toolId))
        override fun getInstalledToolsNumber(toolId: ApplicationType?): Flow<Int> = rpcClient.callServerStreaming(call("getInstalledToolsNumber", toolId))
        override fun getWhatsNew(channelId: RemoteChannelId): Flow<WhatsNewDto?> = rpcClient.callServerStreaming(call("getWhatsNew", channelId))
        override suspend fun getLatestOrderedInstalledTools(toolId: ApplicationType?): List<Pair<RemoteChannelId, ToolDescriptionDto>> = rpcClient.call<List<Pair<RemoteChannelId, ToolDescriptionDto>>>(call("getLatestOrderedInstalledTools", toolId))
        override suspend fun getLatestAvailableVersions(toolId: ApplicationType): AvailableVersions? = rpcClient.call<AvailableVersions?>(call("getLatestAvailableVersions", toolId))
        override suspend fun resolveToolId(productCode: String): ApplicationType? = rpcClient.call<ApplicationType?>(call("resolveToolId", productCode))
        override suspend fun getToolInfo(channelId: RemoteChannelId): Pair<ApplicationType, BuildNumber>? = rpcClient.call<Pair<ApplicationType, BuildNumber>?>(call("getToolInfo", channelId))
        // Unit members wrap the call in braces so its result is dropped. The method still returns
        // only after call returns, and any exception from call reaches the caller, since the stub
        // catches nothing.
        override suspend fun revealed(toolId: ApplicationType) { rpcClient.call<Unit>(call("revealed", toolId)) }
        override suspend fun explored(toolId: ApplicationType) { rpcClient.call<Unit>(call("explored", toolId)) }
        override suspend fun canInstall(toolId: ApplicationType, versionName: String, buildNumber: BuildNumber): PreInstallCheckResultDto = rpcClient.call<PreInstallCheckResultDto>(call("canInstall", toolId, versionName, buildNumber))
        override suspend fun install(toolId: ApplicationType, versionName: String, buildNumber: BuildNumber, isUnmanaged: Boolean) { rpcClient.call<Unit>(call("install", toolId, versionName, buildNumber, isUnmanaged)) }
        override suspend fun canUpdate(channelId: RemoteChannelId): PreInstallCheckResultDto = rpcClient.call<PreInstallCheckResultDto>(call("canUpdate", channelId))
        override suspend fun update(channelId: RemoteChannelId) { rpcClient.call<Unit>(call("update", channelId)) }
        override suspend fun updateAll() { rpcClient.call<Unit>(call("updateAll")) }
        override suspend fun canUninstall(channelId: RemoteChannelId): UninstallResultDto = rpcClient.call<UninstallResultDto>(call("canUninstall", channelId))
        override suspend fun uninstall(channelId: RemoteChannelId) { rpcClient.call<Unit>(call("uninstall", channelId)) }
        override suspend fun cancel(channelId: RemoteChannelId) { rpcClient.call<Unit>(call("cancel", channelId)) }
        override suspend fun skipUpdate(channelId: RemoteChannelId, buildNumber: BuildNumber) { rpcClient.call<Unit>(call("skipUpdate", channelId, buildNumber)) }
        override suspend fun canUpdateToSkipped(channelId: RemoteChannelId): PreInstallCheckResultDto = rpcClient.call<PreInstallCheckResultDto>(call("canUpdateToSkipped", channelId))
        override suspend fun updateToSkipped(channelId: RemoteChannelId) { rpcClient.call<Unit>(call("updateToSkipped", channelId)) }
        override suspend fun canDowngrade(channelId: RemoteChannelId): PreInstallCheckResultDto = rpcClient.call<PreInstallCheckResultDto>(call("canDowngrade", channelId))
        override suspend fun downgrade(channelId: RemoteChannelId) { rpcClient.call<Unit>(call("downgrade", channelId)) }

        // fqName is a string literal, so moving or renaming the interface does not change it;
        // createInstance and every RpcCall built by the stub use this one descriptor object.
        companion object : RpcServiceDescriptor<ToolManipulationService> {
            override val fqName: String = "com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService"

            /**
             * Reified T lets typeOf capture the full type with its arguments and nullability, e.g.
             * Map<ApplicationType, FreshnessPeriodDto> or Pair<RemoteChannelId,
             * ToolDescriptionDto>?, wrapped with an empty list as RpcTypeDefault's second
             * argument.
             */
            private inline fun <reified T> type() = RpcTypeDefault(typeOf<T>(), emptyList())

            /**
             * Thirty entries, one per interface member. The last flag is true for the eleven Flow
             * members and false for the nineteen suspend ones. Streaming entries declare the
             * element type, e.g. RemoteChannelId for autoUpdates, not the Flow type. associateBy
             * keeps the last entry for a repeated name, so a duplicate would silently hide the
             * earlier one. Invokator names need not match the key, as WhatsNewInvokator under
             * getWhatsNew shows.
             */
            private val callableMap: Map<String, RpcCallable<ToolManipulationService>> = listOf<RpcCallable<ToolManipulationService>>(
                RpcCallableDefault("autoUpdates", type<RemoteChannelId>(), GetAutoUpdatesInvokator, arrayOf(), true),
                RpcCallableDefault("availableToolsList", type<AvailableToolsListDto>(), GetAvailableToolsListInvokator, arrayOf(), true),
                RpcCallableDefault("toolFreshness", type<Map<ApplicationType, FreshnessPeriodDto>>(), ToolFreshnessInvokator, arrayOf(), true),
                RpcCallableDefault("getInstalledTool", type<ToolDescriptionDto?>(), GetInstalledToolInvokator, arrayOf(RpcParameterDefault("channelId", type<RemoteChannelId>(), false, emptyList())), true),
                RpcCallableDefault("findInstalledTool", type<Pair<RemoteChannelId, ToolDescriptionDto>?>(), FindInstalledToolInvokator, arrayOf(RpcParameterDefault("toolId", type<ApplicationType>(), false, emptyList()), RpcParameterDefault("versionName", type<String>(), false, emptyList()), RpcParameterDefault("buildNumber", type<BuildNumber>(), false, emptyList())), true),
                RpcCallableDefault("getAvailableToolBuild", type<AvailableToolBuildDto?>(), GetAvailableToolBuildInvokator, arrayOf(RpcParameterDefault("toolId", type<ApplicationType>(), false, emptyList()), RpcParameterDefault("versionName", type<String>(), false, emptyList()), RpcParameterDefault("buildNumber", type<BuildNumber>(), false, emptyList())), true),
                RpcCallableDefault("getAvailableVersions", type<AvailableVersions>(), GetAvailableVersionsInvokator, arrayOf(RpcParameterDefault("toolId", type<ApplicationType>(), false, emptyList())), true),
                RpcCallableDefault("getAvailableTool", type<AvailableToolDescriptionDto?>(), GetAvailableToolInvokator, arrayOf(RpcParameterDefault("toolId", type<ApplicationType>(), false, emptyList())), true),
                RpcCallableDefault("getOrderedInstalledTools", type<List<Pair<RemoteChannelId, ToolDescriptionDto>>>(), GetOrderedInstalledToolsInvokator, arrayOf(RpcParameterDefault("toolId", type<ApplicationType?>(), false, emptyList())), true),
                RpcCallableDefault("getInstalledToolsNumber", type<Int>(), GetInstalledToolsNumberInvokator, arrayOf(RpcParameterDefault("toolId", type<ApplicationType?>(), false, emptyList())), true),
                RpcCallableDefault("getWhatsNew", type<WhatsNewDto?>(), WhatsNewInvokator, arrayOf(RpcParameterDefault("channelId", type<RemoteChannelId>(), false, emptyList())), true),
                RpcCallableDefault("getLatestOrderedInstalledTools", type<List<Pair<RemoteChannelId, ToolDescriptionDto>>>(), GetLatestOrderedInstalledToolsInvokator, arrayOf(RpcParameterDefault("toolId", type<ApplicationType?>(), false, emptyList())), false),
                RpcCallableDefault("getLatestAvailableVersions", type<AvailableVersions?>(), GetLatestAvailableVersionsInvokator, arrayOf(RpcParameterDefault("toolId", type<ApplicationType>(), false, emptyList())), false),
                RpcCallableDefault("resolveToolId", type<ApplicationType?>(), ResolveToolIdInvokator, arrayOf(RpcParameterDefault("productCode", type<String>(), false, emptyList())), false),
                RpcCallableDefault("getToolInfo", type<Pair<ApplicationType, BuildNumber>?>(), ToolInfoInvokator, arrayOf(RpcParameterDefault("channelId", type<RemoteChannelId>(), false, emptyList())), false),
                RpcCallableDefault("revealed", type<Unit>(), RevealedInvokator, arrayOf(RpcParameterDefault("toolId", type<ApplicationType>(), false, emptyList())), false),
                RpcCallableDefault("explored", type<Unit>(), ExploredInvokator, arrayOf(RpcParameterDefault("toolId", type<ApplicationType>(), false, emptyList())), false),
                RpcCallableDefault("canInstall", type<PreInstallCheckResultDto>(), CanInstallInvokator, arrayOf(RpcParameterDefault("toolId", type<ApplicationType>(), false, emptyList()), RpcParameterDefault("versionName", type<String>(), false, emptyList()), RpcParameterDefault("buildNumber", type<BuildNumber>(), false, emptyList())), false),
                RpcCallableDefault("install", type<Unit>(), InstallInvokator, arrayOf(RpcParameterDefault("toolId", type<ApplicationType>(), false, emptyList()), RpcParameterDefault("versionName", type<String>(), false, emptyList()), RpcParameterDefault("buildNumber", type<BuildNumber>(), false, emptyList()), RpcParameterDefault("isUnmanaged", type<Boolean>(), false, emptyList())), false),
                RpcCallableDefault("canUpdate", type<PreInstallCheckResultDto>(), CanUpdateInvokator, arrayOf(RpcParameterDefault("channelId", type<RemoteChannelId>(), false, emptyList())), false),
                RpcCallableDefault("update", type<Unit>(), UpdateInvokator, arrayOf(RpcParameterDefault("channelId", type<RemoteChannelId>(), false, emptyList())), false),
                RpcCallableDefault("updateAll", type<Unit>(), UpdateAllInvokator, arrayOf(), false),
                RpcCallableDefault("canUninstall", type<UninstallResultDto>(), CanUninstallInvokator, arrayOf(RpcParameterDefault("channelId", type<RemoteChannelId>(), false, emptyList())), false),
                RpcCallableDefault("uninstall", type<Unit>(), UninstallInvokator, arrayOf(RpcParameterDefault("channelId", type<RemoteChannelId>(), false, emptyList())), false),
                RpcCallableDefault("cancel", type<Unit>(), CancelInvokator, arrayOf(RpcParameterDefault("channelId", type<RemoteChannelId>(), false, emptyList())), false),
                RpcCallableDefault("skipUpdate", type<Unit>(), SkipUpdateInvokator, arrayOf(RpcParameterDefault("channelId", type<RemoteChannelId>(), false, emptyList()), RpcParameterDefault("buildNumber", type<BuildNumber>(), false, emptyList())), false),
                RpcCallableDefault("canUpdateToSkipped", type<PreInstallCheckResultDto>(), CanUpdateToSkippedInvokator, arrayOf(RpcParameterDefault("channelId", type<RemoteChannelId>(), false, emptyList())), false),
                RpcCallableDefault("updateToSkipped", type<Unit>(), UpdateToSkippedInvokator, arrayOf(RpcParameterDefault("channelId", type<RemoteChannelId>(), false, emptyList())), false),
                RpcCallableDefault("canDowngrade", type<PreInstallCheckResultDto>(), CanDowngradeInvokator, arrayOf(RpcParameterDefault("channelId", type<RemoteChannelId>(), false, emptyList())), false),
                RpcCallableDefault("downgrade", type<Unit>(), DowngradeInvokator, arrayOf(RpcParameterDefault("channelId", type<RemoteChannelId>(), false, emptyList())), false),
            ).associateBy { it.name }

            /**
             * Returns the same map on every read; it is built once when the companion is
             * initialised.
             */
            override val callables: Map<String, RpcCallable<ToolManipulationService>> get() = callableMap

            /**
             * Returns null for any name that is not a key, such as a string misspelled in the
             * stub's call.
             */
            override fun getCallable(name: String): RpcCallable<ToolManipulationService>? = callableMap[name]

            /**
             * Only wraps the given id and client in a new stub; it sends nothing.
             */
            override fun createInstance(serviceId: Long, client: RpcClient): ToolManipulationService =
                `$rpcServiceStub`(serviceId, client)
        }
    }
}
