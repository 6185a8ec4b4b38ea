/*
 * Defines a remote service for listing tool processes, watching their state and shutting them
 * down, together with a client stub and a descriptor that route each call by method name. On the
 * calling side, createInstance builds a stub whose methods pack their arguments into an RpcCall
 * tagged with the method name and the stub id, then hand it to the RpcClient. On the serving side,
 * the descriptor finds a callable by that same name, and its invokator unpacks the positional
 * arguments and calls the real implementation. The method names, argument order and argument types
 * in the stub and in the descriptor map must therefore agree.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessIdDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessStateDto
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
import kotlin.reflect.typeOf

/**
 * Three methods return a Flow and are streamed by the server; only shutdown suspends and returns
 * once.
 */
@Rpc
interface ToolProcessService {
    fun getProcesses(): Flow<Set<ToolProcessIdDto>>

    /**
     * The channel id is the only argument and travels as element 0 of the call arguments.
     */
    fun getProcessesByChannelId(channelId: RemoteChannelId): Flow<Set<ToolProcessIdDto>>

    /**
     * The descriptor records ToolProcessStateDto, the element type, as the return type rather than
     * the Flow itself.
     */
    fun getState(toolProcessIdDto: ToolProcessIdDto): Flow<ToolProcessStateDto>

    /**
     * forced is sent as the second argument, after the process id.
     */
    suspend fun shutdown(toolProcessIdDto: ToolProcessIdDto, forced: Boolean)

    /**
     * Client-side stub that forwards every service call to the RPC client.
     */
    class `$rpcServiceStub`(
        private val rpcStubId: Long,
        private val rpcClient: RpcClient
    ) : ToolProcessService {

        // With no arguments, the argument array is empty, matching the empty parameter list in the
        // descriptor.
        override fun getProcesses(): Flow<Set<ToolProcessIdDto>> {
            // Companion is passed as the descriptor, so the call carries the service name and its
            // table of callables.
            return rpcClient.callServerStreaming(
                RpcCall(
                    Companion,
                    "getProcesses",
                    arrayOf(),
                    rpcStubId
                )
            )
        }

        // channelId must stay at index 0, because the invokator casts params[0] to
        // RemoteChannelId.
        override fun getProcessesByChannelId(channelId: RemoteChannelId): Flow<Set<ToolProcessIdDto>> {
            return rpcClient.callServerStreaming(
                RpcCall(
                    Companion,

                    "getProcessesByChannelId",
                    arrayOf(channelId),
                    rpcStubId
                )
            )
        }

        // The id sits at index 0, where the getState invokator casts it back to ToolProcessIdDto.
        override fun getState(toolProcessIdDto: ToolProcessIdDto): Flow<ToolProcessStateDto> {
            return rpcClient.callServerStreaming(
                RpcCall(
                    Companion,
                    "getState",
                    arrayOf(toolProcessIdDto),
                    rpcStubId
                )
            )
        }

        // Example: shutdown(id, true) sends arrayOf(id, true); the invokator casts params[0] to
        // ToolProcessIdDto and params[1] to Boolean, so swapping the order here would make those
        // casts fail.
        override suspend fun shutdown(toolProcessIdDto: ToolProcessIdDto, forced: Boolean) {
            // Unlike the streaming methods, this waits on a single Unit reply through call.
            rpcClient.call<Unit>(
                RpcCall(
                    Companion,
                    "shutdown",
                    arrayOf(toolProcessIdDto, forced),
                    rpcStubId
                )
            )
        }

        // Serves as the RpcServiceDescriptor for the service and is the descriptor that every stub
        // call reports.
        companion object : RpcServiceDescriptor<ToolProcessService> {

            /**
             * A literal string equal to the interface's package and name.
             */
            override val fqName: String = "com.jetbrains.toolbox.agentNetworkApi.tools.ToolProcessService"

            // Descriptors of the service methods, keyed by method name; the last flag marks non-suspending calls.
            private val callableMap = mapOf<String, RpcCallable<ToolProcessService>>(
                "getProcesses" to RpcCallableDefault(
                    name = "getProcesses",
                    returnType = RpcTypeDefault(typeOf<Set<ToolProcessIdDto>>(), emptyList()),
                    RpcInvokator.Method { service, _ ->
                        service.getProcesses()
                    },
                    parameters = arrayOf(),
                    true
                ),

                "getProcessesByChannelId" to RpcCallableDefault(
                    name = "getProcessesByChannelId",
                    returnType = RpcTypeDefault(typeOf<Set<ToolProcessIdDto>>(), emptyList()),
                    RpcInvokator.Method { service, params ->
                        service.getProcessesByChannelId(params[0] as RemoteChannelId)
                    },
                    parameters = arrayOf(
                        RpcParameterDefault(
                            "channelId",
                            RpcTypeDefault(typeOf<RemoteChannelId>(), emptyList()),
                            false,
                            emptyList()
                        ),
                    ),
                    true
                ),

                "getState" to RpcCallableDefault(
                    name = "getState",
                    returnType = RpcTypeDefault(typeOf<ToolProcessStateDto>(), emptyList()),
                    RpcInvokator.Method { service, params ->
                        service.getState(params[0] as ToolProcessIdDto)
                    },
                    parameters = arrayOf(
                        RpcParameterDefault(
                            "toolProcessIdDto",
                            RpcTypeDefault(typeOf<ToolProcessIdDto>(), emptyList()),
                            false,
                            emptyList()
                        )
                    ),
                    true
                ),

                "shutdown" to RpcCallableDefault(
                    name = "shutdown",
                    returnType = RpcTypeDefault(typeOf<Unit>(), emptyList()),
                    RpcInvokator.Method { service, params ->
                        service.shutdown(params[0] as ToolProcessIdDto, params[1] as Boolean)
                    },
                    parameters = arrayOf(
                        RpcParameterDefault(
                            "toolProcessIdDto",
                            RpcTypeDefault(typeOf<ToolProcessIdDto>(), emptyList()),
                            false,
                            emptyList()
                        ),
                        RpcParameterDefault(
                            "forced",
                            RpcTypeDefault(typeOf<Boolean>(), emptyList()),
                            false,
                            emptyList()
                        )
                    ),
                    false
                ),
            )

            /**
             * serviceId becomes the rpcStubId that every call from the returned stub carries.
             */
            override fun createInstance(serviceId: Long, client: RpcClient): ToolProcessService {
                return `$rpcServiceStub`(serviceId, client)
            }

            /**
             * Returns the same map instance on every read, so callers see all four callables.
             */
            override val callables: Map<String, RpcCallable<ToolProcessService>> get() = callableMap

            /**
             * Lookup uses the exact name string sent in RpcCall; an unknown name such as restart
             * gives null.
             */
            override fun getCallable(name: String): RpcCallable<ToolProcessService>? {
                return callableMap[name]
            }

        }
    }
}
