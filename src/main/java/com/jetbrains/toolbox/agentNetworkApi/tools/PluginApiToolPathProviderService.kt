/*
 * Declares a remote service with one operation that hands a list of path strings to the serving
 * side, plus its client stub and descriptor. The stub sends the list as the single argument of an
 * RpcCall. The descriptor maps the name registerPathsToScan to RegisterPathsToScanInvokator, which
 * unpacks the list on the other end.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlin.reflect.typeOf
import kotlinx.rpc.RpcCall
import kotlinx.rpc.RpcClient
import kotlinx.rpc.annotations.Rpc
import kotlinx.rpc.descriptor.RpcCallable
import kotlinx.rpc.descriptor.RpcCallableDefault
import kotlinx.rpc.descriptor.RpcParameterDefault
import kotlinx.rpc.descriptor.RpcServiceDescriptor
import kotlinx.rpc.descriptor.RpcTypeDefault

@Rpc
public interface PluginApiToolPathProviderService {
  public suspend fun registerPathsToScan(paths: List<String>)

  public class `$rpcServiceStub`(
    private val __rpc_stub_id: Long,
    private val __rpc_client: RpcClient,
  ) : PluginApiToolPathProviderService {
    override suspend fun registerPathsToScan(paths: List<String>) {
        // The explicit Unit type argument is needed because no returned value is used from which
        // call could infer it.
        __rpc_client.call<Unit>(RpcCall(Companion, "registerPathsToScan", arrayOf(paths), __rpc_stub_id))
    }

    public companion object : RpcServiceDescriptor<PluginApiToolPathProviderService> {
        override val fqName: String = "com.jetbrains.toolbox.agentNetworkApi.tools.PluginApiToolPathProviderService"

        /**
         * The entry's key must stay equal to the string in the stub's RpcCall, or getCallable
         * finds nothing for it.
         */
        private val callableMap: Map<String, RpcCallable<PluginApiToolPathProviderService>> = mapOf(
            "registerPathsToScan" to RpcCallableDefault("registerPathsToScan", RpcTypeDefault(typeOf<Unit>(), listOf()), RegisterPathsToScanInvokator,
                arrayOf(RpcParameterDefault("paths", RpcTypeDefault(typeOf<List<String>>(), listOf()), false, listOf())), false),
        )

        override val callables: Map<String, RpcCallable<PluginApiToolPathProviderService>> get() = callableMap

        override fun getCallable(name: String): RpcCallable<PluginApiToolPathProviderService>? = callableMap[name]

        override fun createInstance(serviceId: Long, client: RpcClient): PluginApiToolPathProviderService = `$rpcServiceStub`(serviceId, client)
    }
  }
}
