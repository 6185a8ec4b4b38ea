/*
 * Declares a kRPC service through which a client subscribes to a remote kernel's stream of
 * snapshot, vector clock and transaction entries, and sends transactions back. The stub packs each
 * call's arguments positionally into an RpcCall. The companion descriptor maps each name to an
 * invokator that casts those positional arguments back to their declared types.
 */
package com.jetbrains.toolbox.frontend

import fleet.kernel.rebase.Transaction
import fleet.util.UID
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

@Rpc
interface ToolboxRhizomeRemoteKernelRpc {
  fun getRhizomeSubscription(snapshot: UID?): Flow<RhizomeRemoteKernelSubscriptionCombinedEntity>

  suspend fun transact(tx: Transaction)

  /** Written by hand as the kRPC compiler plugin would generate it. */
  class `$rpcServiceStub`(private val rpcStubId: Long, private val rpcClient: RpcClient) : ToolboxRhizomeRemoteKernelRpc {
    private fun call(name: String, vararg args: Any?) = RpcCall(Companion, name, arrayOf(*args), rpcStubId)
    override fun getRhizomeSubscription(snapshot: UID?): Flow<RhizomeRemoteKernelSubscriptionCombinedEntity> =
      rpcClient.callServerStreaming(call("getRhizomeSubscription", snapshot))
    // Unlike the subscription, this is a single request awaited for a Unit reply, so the caller
    // suspends until that reply arrives.
    override suspend fun transact(tx: Transaction) { rpcClient.call<Unit>(call("transact", tx)) }

    companion object : RpcServiceDescriptor<ToolboxRhizomeRemoteKernelRpc> {
      override val fqName: String = "com.jetbrains.toolbox.frontend.ToolboxRhizomeRemoteKernelRpc"

      /**
       * Builds a type descriptor from the reified type with no annotations, which keeps the
       * callable table below short.
       */
      private inline fun <reified T> type() = RpcTypeDefault(typeOf<T>(), emptyList())

      /**
       * The final flag is true only for getRhizomeSubscription, since transact is the one suspend
       * function. The p[0] casts depend on call placing the single argument first: the snapshot
       * UID, which may be null, or the transaction.
       */
      private val callableMap: Map<String, RpcCallable<ToolboxRhizomeRemoteKernelRpc>> = listOf<RpcCallable<ToolboxRhizomeRemoteKernelRpc>>(
        RpcCallableDefault("getRhizomeSubscription", type<RhizomeRemoteKernelSubscriptionCombinedEntity>(), RpcInvokator.Method { s, p -> s.getRhizomeSubscription(p[0] as UID?) }, arrayOf(RpcParameterDefault("snapshot", type<UID?>(), false, emptyList())), true),
        RpcCallableDefault("transact", type<Unit>(), RpcInvokator.Method { s, p -> s.transact(p[0] as Transaction) }, arrayOf(RpcParameterDefault("tx", type<Transaction>(), false, emptyList())), false),
      ).associateBy { it.name }

      override val callables: Map<String, RpcCallable<ToolboxRhizomeRemoteKernelRpc>> get() = callableMap

      override fun getCallable(name: String): RpcCallable<ToolboxRhizomeRemoteKernelRpc>? = callableMap[name]

      override fun createInstance(serviceId: Long, client: RpcClient): ToolboxRhizomeRemoteKernelRpc = `$rpcServiceStub`(serviceId, client)
    }
  }
}
