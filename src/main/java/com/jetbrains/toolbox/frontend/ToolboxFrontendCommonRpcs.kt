/*
 * Declares a kRPC service with two argument-free, server-streaming calls: one for settings and one
 * for dark-theme state. It also declares a client stub and its descriptor. A client gets the stub
 * through createInstance. Each stub method builds an RpcCall that names the companion descriptor,
 * the method and the stub id. The receiving side looks that name up through the descriptor's
 * callable map to reach the real implementation.
 */
package com.jetbrains.toolbox.frontend

import com.jetbrains.toolbox.settings.SelfSettings
import kotlin.reflect.typeOf
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.RpcCall
import kotlinx.rpc.RpcClient
import kotlinx.rpc.annotations.Rpc
import kotlinx.rpc.descriptor.RpcCallable
import kotlinx.rpc.descriptor.RpcCallableDefault
import kotlinx.rpc.descriptor.RpcInvokator
import kotlinx.rpc.descriptor.RpcServiceDescriptor
import kotlinx.rpc.descriptor.RpcTypeDefault

/**
 * Exposed as Flows, so clients receive each emitted settings or theme value.
 * (kRPC serves functions only; the client stub below is written by hand as the kRPC compiler plugin would generate it.)
 */
@Rpc
interface ToolboxFrontendCommonRpcs {
  fun getSettingsFlow(): Flow<SelfSettings>
  fun getDarkThemeFlow(): Flow<Boolean>

  class `$rpcServiceStub`(private val rpcStubId: Long, private val rpcClient: RpcClient) : ToolboxFrontendCommonRpcs {
    // Neither call takes arguments, so the argument array is always empty. The name must match a
    // key in callableMap, or getCallable returns null for it.
    private fun call(name: String) = RpcCall(Companion, name, arrayOf(), rpcStubId)
    override fun getSettingsFlow(): Flow<SelfSettings> = rpcClient.callServerStreaming(call("getSettingsFlow"))
    override fun getDarkThemeFlow(): Flow<Boolean> = rpcClient.callServerStreaming(call("getDarkThemeFlow"))

    companion object : RpcServiceDescriptor<ToolboxFrontendCommonRpcs> {
      override val fqName: String = "com.jetbrains.toolbox.frontend.ToolboxFrontendCommonRpcs"

      // associateBy keys the entries by name, so a repeated name would keep only the last entry.
      // The recorded type is the Flow element type, not Flow itself. The final true marks each as
      // a non-suspending function, matching the Flow-returning declarations.
      private val callableMap: Map<String, RpcCallable<ToolboxFrontendCommonRpcs>> = listOf<RpcCallable<ToolboxFrontendCommonRpcs>>(
        RpcCallableDefault("getSettingsFlow", RpcTypeDefault(typeOf<SelfSettings>(), emptyList()), RpcInvokator.Method { s, _ -> s.getSettingsFlow() }, arrayOf(), true),
        RpcCallableDefault("getDarkThemeFlow", RpcTypeDefault(typeOf<Boolean>(), emptyList()), RpcInvokator.Method { s, _ -> s.getDarkThemeFlow() }, arrayOf(), true),
      ).associateBy { it.name }

      override val callables: Map<String, RpcCallable<ToolboxFrontendCommonRpcs>> get() = callableMap

      override fun getCallable(name: String): RpcCallable<ToolboxFrontendCommonRpcs>? = callableMap[name]

      override fun createInstance(serviceId: Long, client: RpcClient): ToolboxFrontendCommonRpcs = `$rpcServiceStub`(serviceId, client)
    }
  }
}
