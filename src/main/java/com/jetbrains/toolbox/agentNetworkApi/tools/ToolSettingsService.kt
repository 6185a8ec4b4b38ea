/*
 * Streams the settings of the remote host's tools and writes single settings back, one channel at
 * a time. The three Flow members go through callServerStreaming and the four suspend setters
 * through call. Each setter sends the RemoteChannelId first and the new value second. The
 * descriptor's inline invokators unpack them from the argument array in that order before calling
 * the serving implementation. getCompactSettings carries only customName per channel, a subset of
 * what getAllSettings streams.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.CompactToolSettingsDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSettingsDto
import kotlin.reflect.typeOf
import kotlinx.coroutines.flow.Flow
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
 * Per-tool settings of the tools installed on the remote host.
 * Written by hand as the kRPC compiler plugin would generate it.
 */
@Rpc
interface ToolSettingsService {
    /**
     * Neither takes arguments; both stream whole maps keyed by RemoteChannelId, so a change to one
     * tool arrives as a new map, not a single entry.
     */
    fun getAllSettings(): Flow<Map<RemoteChannelId, ToolSettingsDto>>
    fun getCompactSettings(): Flow<Map<RemoteChannelId, CompactToolSettingsDto>>
    /**
     * ToolSettingsDto? lets the stream carry null elements; the descriptor repeats that as
     * type<ToolSettingsDto?>().
     */
    fun getSettings(channelId: RemoteChannelId): Flow<ToolSettingsDto?>
    suspend fun setAutoUpdate(channelId: RemoteChannelId, value: Boolean)
    /**
     * value is nullable end to end: String? here and in the stub, type<String?>() in the
     * descriptor and `as String?` in the invokator, where a plain `as String` would throw on null.
     */
    suspend fun setCustomName(channelId: RemoteChannelId, value: String?)
    /**
     * variant is a bare Int sent as is; ToolSettingsDto also holds updateToOptions and a nullable
     * selectedUpdateToOption, but nothing in this service relates variant to either.
     */
    suspend fun selectUpdateToOption(channelId: RemoteChannelId, variant: Int)
    suspend fun setKeepUsingVersion(channelId: RemoteChannelId, value: Boolean)

    class `$rpcServiceStub`(private val rpcStubId: Long, private val rpcClient: RpcClient) : ToolSettingsService {
        // The name string must match the callableMap key, and the argument order must match the
        // invokator's p[0] and p[1] reads.
        private fun call(name: String, vararg args: Any?) = RpcCall(Companion, name, arrayOf(*args), rpcStubId)
        override fun getAllSettings(): Flow<Map<RemoteChannelId, ToolSettingsDto>> = rpcClient.callServerStreaming(call("getAllSettings"))
        override fun getCompactSettings(): Flow<Map<RemoteChannelId, CompactToolSettingsDto>> = rpcClient.callServerStreaming(call("getCompactSettings"))
        override fun getSettings(channelId: RemoteChannelId): Flow<ToolSettingsDto?> = rpcClient.callServerStreaming(call("getSettings", channelId))
        override suspend fun setAutoUpdate(channelId: RemoteChannelId, value: Boolean) { rpcClient.call<Unit>(call("setAutoUpdate", channelId, value)) }
        override suspend fun setCustomName(channelId: RemoteChannelId, value: String?) { rpcClient.call<Unit>(call("setCustomName", channelId, value)) }
        override suspend fun selectUpdateToOption(channelId: RemoteChannelId, variant: Int) { rpcClient.call<Unit>(call("selectUpdateToOption", channelId, variant)) }
        override suspend fun setKeepUsingVersion(channelId: RemoteChannelId, value: Boolean) { rpcClient.call<Unit>(call("setKeepUsingVersion", channelId, value)) }

        companion object : RpcServiceDescriptor<ToolSettingsService> {
            override val fqName: String = "com.jetbrains.toolbox.agentNetworkApi.tools.ToolSettingsService"

            private inline fun <reified T> type() = RpcTypeDefault(typeOf<T>(), emptyList())

            /**
             * Invokators here are inline lambdas: s is the serving implementation and p the
             * decoded argument array, read by index, so p[0] is the channel and p[1] the value.
             * The getAllSettings and getCompactSettings lambdas ignore p, matching their empty
             * parameter arrays. A cast such as p[1] as Boolean throws if that element is null or
             * of another type.
             */
            private val callableMap: Map<String, RpcCallable<ToolSettingsService>> = listOf<RpcCallable<ToolSettingsService>>(
                RpcCallableDefault("getAllSettings", type<Map<RemoteChannelId, ToolSettingsDto>>(), RpcInvokator.Method { s, _ -> s.getAllSettings() }, arrayOf(), true),
                RpcCallableDefault("getCompactSettings", type<Map<RemoteChannelId, CompactToolSettingsDto>>(), RpcInvokator.Method { s, _ -> s.getCompactSettings() }, arrayOf(), true),
                RpcCallableDefault("getSettings", type<ToolSettingsDto?>(), RpcInvokator.Method { s, p -> s.getSettings(p[0] as RemoteChannelId) }, arrayOf(RpcParameterDefault("channelId", type<RemoteChannelId>(), false, emptyList())), true),
                RpcCallableDefault("setAutoUpdate", type<Unit>(), RpcInvokator.Method { s, p -> s.setAutoUpdate(p[0] as RemoteChannelId, p[1] as Boolean) }, arrayOf(RpcParameterDefault("channelId", type<RemoteChannelId>(), false, emptyList()), RpcParameterDefault("value", type<Boolean>(), false, emptyList())), false),
                RpcCallableDefault("setCustomName", type<Unit>(), RpcInvokator.Method { s, p -> s.setCustomName(p[0] as RemoteChannelId, p[1] as String?) }, arrayOf(RpcParameterDefault("channelId", type<RemoteChannelId>(), false, emptyList()), RpcParameterDefault("value", type<String?>(), false, emptyList())), false),
                RpcCallableDefault("selectUpdateToOption", type<Unit>(), RpcInvokator.Method { s, p -> s.selectUpdateToOption(p[0] as RemoteChannelId, p[1] as Int) }, arrayOf(RpcParameterDefault("channelId", type<RemoteChannelId>(), false, emptyList()), RpcParameterDefault("variant", type<Int>(), false, emptyList())), false),
                RpcCallableDefault("setKeepUsingVersion", type<Unit>(), RpcInvokator.Method { s, p -> s.setKeepUsingVersion(p[0] as RemoteChannelId, p[1] as Boolean) }, arrayOf(RpcParameterDefault("channelId", type<RemoteChannelId>(), false, emptyList()), RpcParameterDefault("value", type<Boolean>(), false, emptyList())), false),
            ).associateBy { it.name }

            override val callables: Map<String, RpcCallable<ToolSettingsService>> get() = callableMap

            /**
             * Returns null for any name outside the seven keys above.
             */
            override fun getCallable(name: String): RpcCallable<ToolSettingsService>? = callableMap[name]

            override fun createInstance(serviceId: Long, client: RpcClient): ToolSettingsService = `$rpcServiceStub`(serviceId, client)
        }
    }
}
