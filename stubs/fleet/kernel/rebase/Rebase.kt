// Stand-in for fleet.kernel.rebase (not served by any registry here): shares the durable entities of
// one process's store with another one. The leader (backend) applies the follower's transactions and
// broadcasts every change; the follower (separate UI process) loads the leader's snapshot, applies its
// broadcasts and sends its own changes. A plain version: the last write wins, nothing is rebased.
package fleet.kernel.rebase

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.TypeAttr
import fleet.kernel.Change
import fleet.kernel.DurableEntityType
import fleet.kernel.DurableSnapshot
import fleet.kernel.SubscriptionEvent
import fleet.kernel.Transactor
import fleet.kernel.TransactorMiddleware
import fleet.kernel.attributeOf
import fleet.kernel.decodeValue
import fleet.kernel.durableEntities
import fleet.kernel.encodeValue
import fleet.kernel.loadDurable
import fleet.kernel.transactor
import fleet.rpc.core.RpcFlow
import fleet.rpc.core.toRpc
import fleet.util.UID
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlin.reflect.KClass

/** One shared step of a transaction: [kind] names the coder that reads it. */
@Serializable
data class SharedInstruction(val kind: String, val eid: Int, val type: String? = null, val attr: String? = null,
                             val value: JsonElement? = null)

open class InstructionCoder(val kind: String)

object AddCoder : InstructionCoder("add")
object RemoveCoder : InstructionCoder("remove")
object RetractAttributeCoder : InstructionCoder("retractAttribute")
object RetractEntityCoder : InstructionCoder("retractEntity")
object CreateEntityCoder : InstructionCoder("create")
object CompositeCoder : InstructionCoder("composite")
object ValidateCoder : InstructionCoder("validate")

/** Instructions of [type] stay in the process that made them. */
class LocalInstructionCoder(val type: KClass<*>) : InstructionCoder("local:${type.qualifiedName}")

class InstructionSet(val instructionCoders: List<InstructionCoder>) {
  internal val kinds = instructionCoders.map { it.kind }.toSet()
  fun encoder(): InstructionEncoder = InstructionEncoder(this)
  fun decoder(): InstructionDecoder = InstructionDecoder(this)
}

/** Turns the changes to durable entities into shared instructions of the set's kinds. */
class InstructionEncoder(val set: InstructionSet) {
  fun encode(change: Change): List<SharedInstruction> {
    fun durable(db: DB, eid: Int) = db.data[eid]?.type as? DurableEntityType<*>
    val deleted = change.novelty.filter { it.attr === TypeAttr && !it.added }.map { it.eid }.toSet()
    val added = change.novelty.filter { it.added }.map { it.eid to it.attr }.toSet()
    return change.novelty.mapNotNull { d ->
      val type = durable(change.dbAfter, d.eid) ?: durable(change.dbBefore, d.eid) ?: return@mapNotNull null
      when {
        d.attr === TypeAttr && d.added -> SharedInstruction(CreateEntityCoder.kind, d.eid, type = type.ident)
        d.attr === TypeAttr -> SharedInstruction(RetractEntityCoder.kind, d.eid)
        d.eid in deleted -> null
        d.added -> encodeValue(d.attr, d.value)?.let { SharedInstruction(AddCoder.kind, d.eid, attr = d.attr.ident, value = it) }
        (d.eid to d.attr) in added -> null
        else -> encodeValue(d.attr, d.value)?.let { SharedInstruction(RemoveCoder.kind, d.eid, attr = d.attr.ident, value = it) }
      }
    }.filter { it.kind in set.kinds }
  }
}

/** Applies shared instructions of the set's kinds to a change; entities of unknown types are skipped. */
class InstructionDecoder(val set: InstructionSet) {
  fun apply(scope: ChangeScope, instructions: List<SharedInstruction>) = with(scope) {
    val created = HashSet<Int>()
    for (ins in instructions.filter { it.kind in set.kinds }) {
      val type = (query.entity(ins.eid)?.let { data[ins.eid]?.type } ?: ins.type?.let { types[it] }) ?: continue
      fun attr() = ins.attr?.let { attributeOf(type, it) }
      when (ins.kind) {
        CreateEntityCoder.kind -> if (query.entity(ins.eid) == null) {
          val given = instructions.filter { it.kind == AddCoder.kind && it.eid == ins.eid }.mapNotNull { a ->
            attributeOf(type, a.attr!!)?.let { it to decodeValue(this, it, a.value!!) }
          }.toMap()
          createShared(type, ins.eid, given)
          created.add(ins.eid)
        }
        AddCoder.kind -> if (ins.eid !in created) attr()?.let { put(ins.eid, it, decodeValue(this, it, ins.value!!)) }
        RemoveCoder.kind -> attr()?.let { a -> if (query.value(ins.eid, a) == decodeValue(this, a, ins.value!!)) put(ins.eid, a, null) }
        RetractAttributeCoder.kind -> attr()?.let { put(ins.eid, it, null) }
        RetractEntityCoder.kind -> query.entity(ins.eid)?.let { delete(it) }
      }
    }
  }
}

@Suppress("UNCHECKED_CAST")
private fun ChangeScope.createShared(type: com.jetbrains.rhizomedb.EntityType<*>, eid: Int, given: Map<Attribute<*>, Any?>) {
  create(type as com.jetbrains.rhizomedb.EntityType<com.jetbrains.rhizomedb.Entity>, eid, given)
  if ((eid shr 24) == (nextEid shr 24) && eid >= nextEid) nextEid = eid + 1
}

/** The backend's side: its changes are broadcast to followers. */
class LeaderTransactorMiddleware(override val encoder: InstructionEncoder) : TransactorMiddleware

/** The UI process's side: its changes are sent to the leader. */
class FollowerTransactorMiddleware(override val encoder: InstructionEncoder) : TransactorMiddleware

private const val CLOCK = "workspaceClock"

/** Starts counting this store's transactions (the vector clock that subscribers get). */
fun ChangeScope.initWorkspaceClock() {
  meta.putIfAbsent(CLOCK, 0L)
}

@Serializable
data class Transaction(val id: UID, val author: UID, val instructions: List<SharedInstruction>)

interface RemoteKernel {
  @Serializable
  data class Broadcast(val txId: UID, val author: UID?, val instructions: List<SharedInstruction>)

  class Subscription(
    val snapshot: RpcFlow<DurableSnapshot.DurableEntity>,
    val vectorClock: Map<UID, Long>,
    val transactions: RpcFlow<Broadcast>,
  ) {
    val txs: RpcFlow<Broadcast> get() = transactions
  }

  suspend fun subscribe(author: UID?): Subscription
  suspend fun transact(frontendTxs: ReceiveChannel<Transaction>)
}

/** The leader's kernel as followers see it. */
class RemoteKernelImpl(private val transactor: Transactor, private val scope: CoroutineScope,
                       private val decoder: InstructionDecoder) : RemoteKernel {
  override suspend fun subscribe(author: UID?): RemoteKernel.Subscription {
    val events = scope.produce(capacity = Channel.UNLIMITED) { transactor.log.collect { send(it) } }
    val first = events.receive()
    val clock = (first.db.meta[CLOCK] as? Long) ?: 0L
    val encoder = transactor.middleware.encoder
    return RemoteKernel.Subscription(
      snapshot = durableEntities(first.db).asFlow().toRpc(),
      vectorClock = mapOf(transactor.id to clock),
      transactions = events.consumeAsFlow().filterIsInstance<SubscriptionEvent.Next>().mapNotNull { e ->
        encoder.encode(e.change).takeIf { it.isNotEmpty() }?.let { RemoteKernel.Broadcast(UID.random(), e.change.author, it) }
      }.toRpc())
  }

  override suspend fun transact(frontendTxs: ReceiveChannel<Transaction>) {
    for (tx in frontendTxs) transactor.changeBy(tx.author) { decoder.apply(this, tx.instructions) }
  }
}

/** Keeps this process's store in step with the [RemoteKernel] while [block] runs. */
suspend fun <T> RemoteKernel.withRebaseLoop(functions: InstructionSet, throwOnCaughtExceptions: Boolean,
                                            block: suspend CoroutineScope.() -> T): T = coroutineScope {
  val local = transactor()
  val decoder = functions.decoder()
  val encoder = functions.encoder()
  val subscription = subscribe(local.id)
  val snapshot = subscription.snapshot.toFlow().toList()
  local.changeBy(null) { loadDurable(snapshot) }
  val outgoing = Channel<Transaction>(Channel.UNLIMITED)
  // Started undispatched, so that both listeners are in place before block makes its first change.
  val loop = launch(start = CoroutineStart.UNDISPATCHED) {
    launch(start = CoroutineStart.UNDISPATCHED) {
      subscription.txs.toFlow().collect { b ->
        if (b.author == local.id) return@collect
        try {
          local.changeBy(b.author) { decoder.apply(this, b.instructions) }
        }
        catch (e: Exception) {
          if (throwOnCaughtExceptions) throw e
          KLoggers.logger(RemoteKernel::class).error(e, "Could not apply a broadcast")
        }
      }
    }
    launch(start = CoroutineStart.UNDISPATCHED) {
      local.log.collect { e ->
        if (e is SubscriptionEvent.Next && e.change.author == local.id) {
          val instructions = encoder.encode(e.change)
          if (instructions.isNotEmpty()) outgoing.send(Transaction(UID.random(), local.id, instructions))
        }
      }
    }
    transact(outgoing)
  }
  try {
    block()
  }
  finally {
    loop.cancel()
  }
}
