package com.jetbrains.toolbox.agentNetworkApi

import kotlin.reflect.typeOf
import kotlinx.rpc.RpcCall
import kotlinx.rpc.RpcClient
import kotlinx.rpc.descriptor.RpcCallable
import kotlinx.rpc.descriptor.RpcCallableDefault
import kotlinx.rpc.descriptor.RpcInvokator
import kotlinx.rpc.descriptor.RpcParameter
import kotlinx.rpc.descriptor.RpcParameterDefault
import kotlinx.rpc.descriptor.RpcServiceDescriptor
import kotlinx.rpc.descriptor.RpcType
import kotlinx.rpc.descriptor.RpcTypeDefault

/*
 * The pieces that the kRPC compiler plugin generates for an @Rpc interface (its `$rpcServiceStub`
 * and descriptor), written out by hand since no plugin is served: kRPC finds a service's descriptor
 * as the companion of the class `<interface>$$rpcServiceStub` in the interface's package.
 */

inline fun <reified T> rpcType(): RpcType = RpcTypeDefault(typeOf<T>(), emptyList())

inline fun <reified T> rpcParam(name: String): RpcParameter = RpcParameterDefault(name, rpcType<T>(), false, emptyList())

/** One method of a service; [nonSuspend] marks a plain function returning a Flow (a server stream). */
fun <S : Any> rpcCallable(name: String, returnType: RpcType, nonSuspend: Boolean, vararg parameters: RpcParameter,
                    invoke: suspend (S, Array<Any?>) -> Any?): RpcCallable<S> =
  RpcCallableDefault(name, returnType, object : RpcInvokator.Method<S> {
    override suspend fun call(service: S, parameters: Array<Any?>): Any? = invoke(service, parameters)
  }, arrayOf(*parameters), nonSuspend)

open class RpcDescriptor<S : Any>(
  override val fqName: String,
  private val create: (Long, RpcClient) -> S,
  vararg callables: RpcCallable<S>,
) : RpcServiceDescriptor<S> {
  override val callables: Map<String, RpcCallable<S>> = callables.associateBy { it.name }
  override fun getCallable(name: String): RpcCallable<S>? = callables[name]
  override fun createInstance(serviceId: Long, client: RpcClient): S = create(serviceId, client)
}

/** Base of a client stub: builds the [RpcCall] of one method from its name and arguments. */
abstract class RpcStub(private val descriptor: () -> RpcServiceDescriptor<*>, private val stubId: Long, protected val client: RpcClient) {
  protected fun call(name: String, vararg args: Any?): RpcCall = RpcCall(descriptor(), name, arrayOf(*args), stubId)
}
