/*
 * Pairs an RPC service class with a constructor lambda, producing a factory that can register the
 * service on an RpcServer. rpcFactory builds one from an explicit or reified class, and Module.rpc
 * declares one in a Koin module.
 */
package com.jetbrains.toolbox.rpc

import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass

import kotlinx.rpc.RpcServer
import kotlinx.rpc.annotations.Rpc
import kotlinx.rpc.internal.utils.ExperimentalRpcApi

import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.bind

import org.tinylog.kotlin.Logger

interface ToolboxRPCFactory<@Rpc T : Any> {
  val clazz: KClass<T>

  fun create(serverContext: CoroutineContext): T

  /**
   * Logs first, then registers clazz with a lambda, so create runs with serverContext only when
   * the server invokes that lambda.
   */
  @OptIn(ExperimentalRpcApi::class)
  fun registerOn(server: RpcServer, serverContext: CoroutineContext) {
    Logger.info("Registering ${clazz.qualifiedName} on $server")
    server.registerService(clazz) { create(serverContext) }
  }
}

fun <@Rpc T : Any> rpcFactory(
  clazz: KClass<T>,
  factory: (serverContext: CoroutineContext) -> T
): ToolboxRPCFactory<T> {
  return object : ToolboxRPCFactory<T> {
    override val clazz: KClass<T>
      get() = clazz

    override fun create(serverContext: CoroutineContext) = factory(serverContext)
  }
}

inline fun <@Rpc reified T : Any> rpcFactory(
  noinline factory: (serverContext: CoroutineContext) -> T
): ToolboxRPCFactory<T> = rpcFactory(T::class, factory)

// Registers a singleton factory for the service, qualified by the service class's simple name.
@OptIn(ExperimentalRpcApi::class)
inline fun <@Rpc reified T : Any> Module.rpc(noinline factory: Scope.(serverContext: CoroutineContext) -> T) {
  // simpleName is null for anonymous or local classes, which makes this line throw; bind also
  // makes the singleton resolvable as a ToolboxRPCFactory.
  single(named(T::class.simpleName!!)) {
    rpcFactory<T> { serverContext ->
      factory(serverContext)
    }
  } bind ToolboxRPCFactory::class
}
