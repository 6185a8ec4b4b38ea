// Stand-in for the kernel library fleet.kernel (not served by any registry here): the transactor that
// applies changes to the in-memory store of com.jetbrains.rhizomedb, and its JSON storage.
package fleet.kernel

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.Datom
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.EntityData
import com.jetbrains.rhizomedb.TypeAttr
import com.jetbrains.rhizomedb.QueryAPI
import com.jetbrains.rhizomedb.dbJson
import com.jetbrains.rhizomedb.readWith
import fleet.kernel.rebase.InstructionEncoder
import fleet.util.UID
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** The facts one transaction added and retracted; [author] is the transactor it came from. */
class Change(val dbBefore: DB, val dbAfter: DB, val novelty: List<Datom>, val author: UID?)

sealed interface SubscriptionEvent {
  val db: DB

  class First(override val db: DB) : SubscriptionEvent
  class Next(val change: Change, override val db: DB) : SubscriptionEvent
  class Reset(override val db: DB) : SubscriptionEvent
}

/** How a transactor takes part in sharing changes with another process. */
interface TransactorMiddleware {
  val encoder: InstructionEncoder
}

/** Applies changes one at a time; held in the coroutine context. */
class Transactor internal constructor(val middleware: TransactorMiddleware, partition: Int, private val scope: CoroutineScope) :
  AbstractCoroutineContextElement(Transactor) {
  companion object Key : CoroutineContext.Key<Transactor>

  val id: UID = UID.random()
  private val state = MutableStateFlow(DB.empty(partition))
  val dbState: StateFlow<DB> = state
  private val events = MutableSharedFlow<SubscriptionEvent>(extraBufferCapacity = Int.MAX_VALUE)
  val log: Flow<SubscriptionEvent> = events.onSubscription { emit(SubscriptionEvent.First(state.value)) }
  private val lock = Any()

  /** Runs [block] as one transaction made by [author] and publishes the new state. */
  fun <T> changeBy(author: UID?, block: ChangeScope.() -> T): T = synchronized(lock) {
    val before = state.value
    val scope = ChangeScope(before)
    val result = readWith(scope.query) { scope.block() }
    val after = scope.toDb()
    state.value = after
    events.tryEmit(SubscriptionEvent.Next(Change(before, after, scope.novelty.toList(), author), after))
    result
  }

  suspend fun <T> changeSuspend(block: ChangeScope.() -> T): T = changeBy(id, block)

  fun changeAsync(block: ChangeScope.() -> Unit): Job = scope.launch {
    try {
      changeSuspend(block)
    }
    catch (e: Exception) {
      KLoggers.logger(Transactor::class).error(e, "Change failed")
    }
  }
}

val CoroutineContext.transactor: Transactor
  @JvmName("transactorOf") get() = this[Transactor] ?: error("No transactor in this coroutine context")

suspend fun transactor(): Transactor = currentCoroutineContext().transactor

fun getTransactor(context: CoroutineContext): Transactor = context.transactor

@JvmName("getTransactorOf")
fun CoroutineContext.getTransactor(): Transactor = transactor

suspend fun <T> change(block: ChangeScope.() -> T): T = transactor().changeSuspend(block)

/** A change that every process sharing the store takes in; here all changes are shared. */
fun <T> ChangeScope.shared(block: ChangeScope.() -> T): T = block()

/** Puts reads on each thread that runs the coroutine onto the transactor's latest state. */
object DbSource {
  class ContextElement(val transactor: Transactor) : ThreadContextElement<DbContext<*>?> {
    companion object Key : CoroutineContext.Key<ContextElement>

    override val key: CoroutineContext.Key<*> get() = Key
    private val latest = object : QueryAPI {
      override fun <T> value(eid: EID, attr: Attribute<T>): T? = transactor.dbState.value.value(eid, attr)
      override fun lookup(attr: Attribute<*>, value: Any?): List<EID> = transactor.dbState.value.lookup(attr, value)
      override fun entity(eid: EID): Entity? = transactor.dbState.value.entity(eid)
    }

    override fun updateThreadContext(context: CoroutineContext): DbContext<*>? {
      val old = DbContext.threadLocal.get()
      DbContext.threadLocal.set(DbContext(latest, old))
      return old
    }

    override fun restoreThreadContext(context: CoroutineContext, oldState: DbContext<*>?) {
      DbContext.threadLocal.set(oldState)
    }
  }
}

suspend fun <T> withTransactor(middleware: TransactorMiddleware, partition: Int,
                               body: suspend CoroutineScope.(Transactor) -> T): T = coroutineScope {
  val transactor = Transactor(middleware, partition, this)
  withContext(transactor + DbSource.ContextElement(transactor)) { body(transactor) }
}

@Serializable
data class StorageKey(val key: String)

/** Attributes that every durable entity may carry. */
object Durable : Attributes<Entity>("fleet.kernel.Durable") {
  val storageKeyAttr: Optional<StorageKey> = optionalValue("storageKey", StorageKey.serializer())
}

/** An entity type whose stored attributes go to storage and to other processes; [version] marks its layout. */
open class DurableEntityType<E : Entity>(entityClass: kotlin.reflect.KClass<E>, val version: Int, constructor: (EID) -> E) :
  EntityType<E>(entityClass, constructor) {
  constructor(entityClass: kotlin.reflect.KClass<E>, constructor: (EID) -> E) : this(entityClass, 0, constructor)
}

@Serializable
data class DurableSnapshot(val entities: List<DurableEntity>) {
  @Serializable
  data class DurableEntity(val eid: Int, val type: String, val version: Int, val attributes: Map<String, JsonElement>)
}

@Serializable
data class DurableSnapshotWithPartitions(val partitions: Map<Int, DurableSnapshot>) {
  companion object {
    val empty: DurableSnapshotWithPartitions = DurableSnapshotWithPartitions(emptyMap())
  }
}

/** The durable entities of [db] (those with [key] only, when it is given), as stored. */
@Suppress("UNCHECKED_CAST")
fun durableEntities(db: DB, key: StorageKey? = null): List<DurableSnapshot.DurableEntity> =
  db.data.filter { (_, d) ->
    d.type is DurableEntityType<*> && (key == null || d.values[Durable.storageKeyAttr.attr] == key)
  }.map { (eid, d) ->
    val attrs = d.values.mapNotNull { (a, v) -> encodeValue(a, v)?.let { a.ident to it } }.toMap()
    DurableSnapshot.DurableEntity(eid, d.type.ident, (d.type as DurableEntityType<*>).version, attrs)
  }

@Suppress("UNCHECKED_CAST")
internal fun encodeValue(attr: Attribute<*>, value: Any?): JsonElement? = when {
  value == null -> null
  attr.kind == Attribute.Kind.REF -> JsonPrimitive((value as Entity).eid)
  attr.serializer != null -> dbJson.encodeToJsonElement(attr.serializer as kotlinx.serialization.KSerializer<Any?>, value)
  else -> null
}

/** The attribute named [ident] of [type] or of [Durable], or null when neither has it. */
internal fun attributeOf(type: EntityType<*>, ident: String): Attribute<*>? =
  (type.attrs + Durable.attrs).firstOrNull { it.ident == ident }

internal fun decodeValue(scope: ChangeScope, attr: Attribute<*>, json: JsonElement): Any? = when {
  attr.kind == Attribute.Kind.REF -> scope.query.entity(json.jsonPrimitive.int)
  else -> dbJson.decodeFromJsonElement(attr.serializer!!, json)
}

/** Creates the stored entities whose types this store knows (and whose layout has not changed). */
fun ChangeScope.loadDurable(entities: List<DurableSnapshot.DurableEntity>) {
  val known = entities.filter { (types[it.type] as? DurableEntityType<*>)?.version == it.version && query.entity(it.eid) == null }
  for (e in known) {
    @Suppress("UNCHECKED_CAST") val type = types[e.type] as EntityType<Entity>
    val values = e.attributes.mapNotNull { (ident, json) ->
      attributeOf(type, ident)?.takeIf { it.kind != Attribute.Kind.REF }?.let { it to decodeValue(this, it, json) }
    }.toMap()
    data[e.eid] = EntityData(type, type.constructor(e.eid), mapOf(TypeAttr to type))
    novelty.add(Datom(e.eid, TypeAttr, type, true))
    for ((a, v) in values) put(e.eid, a, v)
    if ((e.eid shr 24) == (nextEid shr 24) && e.eid >= nextEid) nextEid = e.eid + 1
  }
  for (e in known) for ((ident, json) in e.attributes) {
    val attr = attributeOf(types[e.type]!!, ident)?.takeIf { it.kind == Attribute.Kind.REF } ?: continue
    put(e.eid, attr, decodeValue(this, attr, json))
  }
}

/**
 * Loads the durable entities stored under [key] at start, then saves them every [autoArchivePeriodMs]
 * while they change and once more when [body] ends.
 */
suspend fun <T> withStorage(
  key: StorageKey,
  autoArchivePeriodMs: Long,
  load: suspend () -> DurableSnapshotWithPartitions,
  save: suspend (DurableSnapshotWithPartitions) -> Unit,
  body: suspend CoroutineScope.() -> T,
): T = coroutineScope {
  val transactor = transactor()
  val loaded = load()
  transactor.changeSuspend { loaded.partitions.values.forEach { loadDurable(it.entities) } }
  fun archive(db: DB) = DurableSnapshotWithPartitions(
    durableEntities(db, key).groupBy { it.eid shr 24 }.mapValues { DurableSnapshot(it.value) })
  var saved = archive(transactor.dbState.value)
  val saver = launch {
    while (true) {
      delay(autoArchivePeriodMs)
      val current = archive(transactor.dbState.value)
      if (current != saved) {
        save(current)
        saved = current
      }
    }
  }
  try {
    body()
  }
  finally {
    saver.cancel()
    withContext(NonCancellable) {
      val current = archive(transactor.dbState.value)
      if (current != saved) save(current)
    }
  }
}
