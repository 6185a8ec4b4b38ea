/*
 * Two suspend calls, each sending one ToolAndProjectInfo and awaiting a single typed result. A
 * caller gets a ToolLauncherService from the descriptor's createInstance. Each stub method packs
 * its name and argument into an RpcCall for the RpcClient. The serving side looks up the same name
 * in the descriptor's map and runs the matching invokator against its own implementation. The
 * interface, the stub strings and the map entries must keep the same names and argument order.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlin.reflect.typeOf
import kotlinx.rpc.RpcCall
import kotlinx.rpc.RpcClient
import kotlinx.rpc.annotations.Rpc
import kotlinx.rpc.descriptor.RpcCallable
import kotlinx.rpc.descriptor.RpcCallableDefault
import kotlinx.rpc.descriptor.RpcInvokator
import kotlinx.rpc.descriptor.RpcParameterDefault
import kotlinx.rpc.descriptor.RpcServiceDescriptor
import kotlinx.rpc.descriptor.RpcTypeDefault

/**
 * Starts installed tools on the remote host: IDE backends for remote development and Fleet.
 * Written by hand as the kRPC compiler plugin would generate it.
 */
@Rpc
interface ToolLauncherService {
    suspend fun launchTool(info: ToolAndProjectInfo): BackendLaunchResultDto
    suspend fun launchFleet(info: ToolAndProjectInfo): FleetLaunchResult

    class `$rpcServiceStub`(private val rpcStubId: Long, private val rpcClient: RpcClient) : ToolLauncherService {
        /**
         * Builds the request for one member: Companion is the descriptor the call names, rpcStubId
         * marks this stub's service instance, and the arguments keep the order the invokators read
         * by index.
         */
        private fun call(name: String, vararg args: Any?) = RpcCall(Companion, name, arrayOf(*args), rpcStubId)
        override suspend fun launchTool(info: ToolAndProjectInfo): BackendLaunchResultDto = rpcClient.call<BackendLaunchResultDto>(call("launchTool", info))
        override suspend fun launchFleet(info: ToolAndProjectInfo): FleetLaunchResult = rpcClient.call<FleetLaunchResult>(call("launchFleet", info))

        companion object : RpcServiceDescriptor<ToolLauncherService> {
            override val fqName: String = "com.jetbrains.toolbox.agentNetworkApi.tools.ToolLauncherService"

            private inline fun <reified T> type() = RpcTypeDefault(typeOf<T>(), emptyList())

            // Keyed by the string name the stub sends; each invokator casts p[0] to
            // ToolAndProjectInfo, and that cast throws ClassCastException if the first element has
            // another type.
            private val callableMap: Map<String, RpcCallable<ToolLauncherService>> = listOf<RpcCallable<ToolLauncherService>>(
                RpcCallableDefault("launchTool", type<BackendLaunchResultDto>(), RpcInvokator.Method { s, p -> s.launchTool(p[0] as ToolAndProjectInfo) }, arrayOf(RpcParameterDefault("info", type<ToolAndProjectInfo>(), false, emptyList())), false),
                RpcCallableDefault("launchFleet", type<FleetLaunchResult>(), RpcInvokator.Method { s, p -> s.launchFleet(p[0] as ToolAndProjectInfo) }, arrayOf(RpcParameterDefault("info", type<ToolAndProjectInfo>(), false, emptyList())), false),
            ).associateBy { it.name }

            override val callables: Map<String, RpcCallable<ToolLauncherService>> get() = callableMap

            override fun getCallable(name: String): RpcCallable<ToolLauncherService>? = callableMap[name]

            // Every stub built here shares this companion as its descriptor and only stores the
            // given id and client.
            override fun createInstance(serviceId: Long, client: RpcClient): ToolLauncherService = `$rpcServiceStub`(serviceId, client)
        }
    }
}
