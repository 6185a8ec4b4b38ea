// Stand-in for the entity store library com.jetbrains.rhizomedb (not served by any registry here):
// an in-memory store of entities and their attributes, written from the callers in this tree.
package com.jetbrains.rhizomedb

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

typealias EID = Int

interface Entity {
  val eid: EID
}

enum class Indexing { NOT_INDEXED, INDEXED, UNIQUE }

/** One attribute: [serializer] is set for stored values, null for transient ones and references. */
class Attribute<T> internal constructor(
  val ident: String,
  val name: String,
  val kind: Kind,
  val serializer: KSerializer<T>?,
  val indexing: Indexing,
  val required: Boolean,
  val default: (() -> T)?,
) {
  enum class Kind { VALUE, TRANSIENT, REF }

  override fun toString(): String = ident
}

/** The attribute that holds an entity's type: every entity has it, so it tells whether one exists. */
internal val TypeAttr: Attribute<EntityType<*>> =
  Attribute("rhizome/type", "type", Attribute.Kind.TRANSIENT, null, Indexing.INDEXED, true, null)

open class Attributes<E : Entity>(val namespace: String) {
  internal val attrs: MutableList<Attribute<*>> = mutableListOf()

  abstract inner class Attr<T>(val attr: Attribute<T>)

  inner class Required<T>(attr: Attribute<T>) : Attr<T>(attr) {
    operator fun getValue(thisRef: E, property: KProperty<*>): T =
      currentQuery().value(thisRef.eid, attr) ?: error("Entity ${thisRef.eid} has no ${attr.ident}")
  }

  inner class Optional<T>(attr: Attribute<T>) : Attr<T>(attr) {
    operator fun getValue(thisRef: E, property: KProperty<*>): T? = currentQuery().value(thisRef.eid, attr)
  }

  private fun <T> attribute(name: String, kind: Attribute.Kind, serializer: KSerializer<T>?, indexing: Indexing,
                            required: Boolean, default: (() -> T)? = null): Attribute<T> =
    Attribute("$namespace/$name", name, kind, serializer, indexing, required, default).also { attrs.add(it) }

  fun <T> requiredValue(name: String, serializer: KSerializer<T>, indexing: Indexing = Indexing.NOT_INDEXED,
                        default: (() -> T)? = null): Required<T> =
    Required(attribute(name, Attribute.Kind.VALUE, serializer, indexing, true, default))

  fun <T> optionalValue(name: String, serializer: KSerializer<T>, indexing: Indexing = Indexing.NOT_INDEXED): Optional<T> =
    Optional(attribute(name, Attribute.Kind.VALUE, serializer, indexing, false))

  fun <T> requiredTransient(name: String, indexing: Indexing = Indexing.NOT_INDEXED): Required<T> =
    Required(attribute(name, Attribute.Kind.TRANSIENT, null, indexing, true))

  fun <T> optionalTransient(name: String, indexing: Indexing = Indexing.NOT_INDEXED): Optional<T> =
    Optional(attribute(name, Attribute.Kind.TRANSIENT, null, indexing, false))

  fun <T : Entity> requiredRef(name: String, indexing: Indexing = Indexing.NOT_INDEXED): Required<T> =
    Required(attribute(name, Attribute.Kind.REF, null, indexing, true))
}

open class EntityType<E : Entity>(val entityClass: KClass<E>, internal val constructor: (EID) -> E) :
  Attributes<E>(entityClass.qualifiedName ?: entityClass.java.name) {
  val ident: String get() = namespace

  @Suppress("UNCHECKED_CAST")
  fun all(): Set<E> = currentQuery().lookup(TypeAttr, this).mapTo(LinkedHashSet()) { currentQuery().entity(it) as E }

  fun singleOrNull(): E? = all().singleOrNull()

  override fun toString(): String = ident
}

/** One fact: [eid] has [value] for [attr]; [added] is false when the fact was retracted. */
data class Datom(val eid: EID, val attr: Attribute<*>, val value: Any?, val added: Boolean)

internal class EntityData(val type: EntityType<*>, val instance: Entity, val values: Map<Attribute<*>, Any>)

/** What a read depends on: an entity's attribute, or the entities having an attribute value. */
class Pattern(val eid: EID?, val attr: Attribute<*>?, val value: Any?) {
  val hash: Int = (eid ?: 0) * 31 * 31 + (attr?.hashCode() ?: 0) * 31 + (value?.hashCode() ?: 0)

  companion object {
    /** The hashes of every pattern that a fact about ([eid], [attr], [value]) touches. */
    fun patternHashes(eid: EID, attr: Attribute<*>, value: Any?): Sequence<Int> =
      sequenceOf(Pattern(eid, attr, null).hash, Pattern(null, attr, value).hash)
  }
}

/** Reads of the store; every read names the [Pattern] it depends on. */
interface QueryAPI {
  fun <T> value(eid: EID, attr: Attribute<T>): T?
  fun lookup(attr: Attribute<*>, value: Any?): List<EID>
  fun entity(eid: EID): Entity?
}

open class MapQuery internal constructor(internal open val data: Map<EID, EntityData>) : QueryAPI {
  @Suppress("UNCHECKED_CAST")
  override fun <T> value(eid: EID, attr: Attribute<T>): T? = data[eid]?.values?.get(attr) as T?
  override fun lookup(attr: Attribute<*>, value: Any?): List<EID> =
    data.entries.filter { it.value.values[attr] == value }.map { it.key }.sorted()
  override fun entity(eid: EID): Entity? = data[eid]?.instance
}

/** One state of the store; changes make new ones. */
class DB internal constructor(
  override val data: Map<EID, EntityData>,
  internal val types: Map<String, EntityType<*>>,
  internal val nextEid: Int,
  internal val meta: Map<String, Any>,
) : MapQuery(data) {
  companion object {
    fun empty(partition: Int): DB = DB(emptyMap(), emptyMap(), (partition shl 24) + 1, emptyMap())
  }
}

interface ReadTrackingContext {
  fun witness(pattern: Pattern)
}

class ReadTrackingQueryAPI(val original: QueryAPI, private val context: ReadTrackingContext) : QueryAPI {
  override fun <T> value(eid: EID, attr: Attribute<T>): T? {
    context.witness(Pattern(eid, attr, null))
    return original.value(eid, attr)
  }

  override fun lookup(attr: Attribute<*>, value: Any?): List<EID> {
    context.witness(Pattern(null, attr, value))
    return original.lookup(attr, value)
  }

  override fun entity(eid: EID): Entity? = original.entity(eid)
}

fun QueryAPI.withReadTrackingContext(context: ReadTrackingContext): ReadTrackingQueryAPI =
  ReadTrackingQueryAPI(this, context)

/** The reads in effect on this thread; [parent] is the context it replaced. */
class DbContext<out Q>(val impl: Q, val parent: DbContext<*>?) {
  companion object {
    val threadLocal: ThreadLocal<DbContext<*>?> = ThreadLocal()
  }
}

/** On a new event thread (AWT replaces an idle one), the UI's data source first observes there. */
fun currentQuery(): QueryAPI =
  (DbContext.threadLocal.get() ?: DbContext.threadLocal.takeIf { androidx.compose.runtime.DataSource.observeOnNewEventThread() }?.get())
    ?.impl as? QueryAPI ?: error("No database is in effect on this thread")

/** Runs [block] with reads going to [query] on this thread. */
fun <T> readWith(query: QueryAPI, block: () -> T): T {
  val previous = DbContext.threadLocal.get()
  DbContext.threadLocal.set(DbContext(query, previous))
  try {
    return block()
  }
  finally {
    DbContext.threadLocal.set(previous)
  }
}

fun Entity.exists(): Boolean = currentQuery().value(eid, TypeAttr) != null

@Suppress("UNCHECKED_CAST")
fun <E : Entity, T> entities(attr: Attributes<E>.Required<T>, value: T): Set<E> =
  currentQuery().let { q -> q.lookup(attr.attr, value).mapTo(LinkedHashSet()) { q.entity(it) as E } }

@JvmName("entitiesOf")
fun <E : Entity, T> Attributes<E>.Required<T>.entities(value: T): Set<E> = entities(this, value)

fun <E : Entity, T> entity(attr: Attributes<E>.Required<T>, value: T): E? = entities(attr, value).firstOrNull()

/** Values given to a new or changed entity. */
class EntityBuilder<E : Entity> internal constructor() {
  internal val values = LinkedHashMap<Attribute<*>, Any?>()

  operator fun <T> set(attr: Attributes<*>.Required<T>, value: T) {
    values[attr.attr] = value
  }

  operator fun <T> set(attr: Attributes<*>.Optional<T>, value: T?) {
    values[attr.attr] = value
  }
}

/** One transaction: reads see its own writes; the transactor turns it into a new [DB]. */
class ChangeScope internal constructor(base: DB) {
  override fun toString(): String = "ChangeScope"
  internal val data = HashMap(base.data)
  internal val types = HashMap(base.types)
  internal val meta = HashMap(base.meta)
  internal var nextEid = base.nextEid
  internal val novelty = mutableListOf<Datom>()
  internal val query = MapQuery(data)

  internal fun toDb(): DB = DB(HashMap(data), HashMap(types), nextEid, HashMap(meta))

  fun register(type: EntityType<*>) {
    types[type.ident] = type
  }

  fun <E : Entity> new(type: EntityType<E>, init: (EntityBuilder<E>) -> Unit): E =
    create(type, nextEid++, EntityBuilder<E>().also(init).values)

  @JvmName("newOf")
  fun <E : Entity> EntityType<E>.new(init: (EntityBuilder<E>) -> Unit): E = new(this, init)

  internal fun <E : Entity> create(type: EntityType<E>, eid: EID, given: Map<Attribute<*>, Any?>): E {
    val entity = type.constructor(eid)
    types.putIfAbsent(type.ident, type)
    data[eid] = EntityData(type, entity, mapOf(TypeAttr to type))
    novelty.add(Datom(eid, TypeAttr, type, true))
    for (a in type.attrs) if (a.default != null && a !in given) put(eid, a, a.default.invoke())
    for ((a, v) in given) put(eid, a, v)
    type.attrs.firstOrNull { it.required && it !in data[eid]!!.values }?.let {
      error("Required attribute ${it.ident} is not set on new ${type.ident}")
    }
    return entity
  }

  internal fun put(eid: EID, attr: Attribute<*>, value: Any?) {
    val old = data[eid] ?: error("Entity $eid does not exist")
    val previous = old.values[attr]
    if (previous == value) return
    if (value != null && attr.indexing == Indexing.UNIQUE && query.lookup(attr, value).any { it != eid }) {
      error("Another entity already has ${attr.ident} = $value")
    }
    if (previous != null) novelty.add(Datom(eid, attr, previous, false))
    if (value != null) novelty.add(Datom(eid, attr, value, true))
    data[eid] = EntityData(old.type, old.instance, if (value == null) old.values - attr else old.values + (attr to value))
  }

  operator fun <E : Entity, T> E.set(attr: Attributes<*>.Required<T>, value: T) = put(eid, attr.attr, value)

  operator fun <E : Entity, T> E.set(attr: Attributes<*>.Optional<T>, value: T?) = put(eid, attr.attr, value)

  fun <E : Entity> E.update(block: (EntityBuilder<E>) -> Unit) {
    for ((a, v) in EntityBuilder<E>().also(block).values) put(eid, a, v)
  }

  @Suppress("UNCHECKED_CAST")
  fun <E : Entity, T> upsert(type: EntityType<E>, attr: Attributes<E>.Required<T>, value: T,
                             init: (EntityBuilder<E>) -> Unit): E {
    val existing = query.lookup(attr.attr, value).firstOrNull()?.let { query.entity(it) as E }
    if (existing != null) {
      existing.update(init)
      return existing
    }
    return new(type) { it[attr] = value; init(it) }
  }

  @JvmName("upsertOf")
  fun <E : Entity, T> EntityType<E>.upsert(attr: Attributes<E>.Required<T>, value: T,
                                           init: (EntityBuilder<E>) -> Unit): E = upsert(this, attr, value, init)

  fun delete(entity: Entity) {
    val old = data.remove(entity.eid) ?: return
    for ((a, v) in old.values) novelty.add(Datom(entity.eid, a, v, false))
  }

  @JvmName("deleteThis")
  fun Entity.delete() = delete(this)
}

/** The JSON format of stored snapshots and of transactions sent between processes. */
val dbJson: Json = Json {
  ignoreUnknownKeys = true
  encodeDefaults = true
  allowStructuredMapKeys = true
}

/** Kinds of instruction that stay in the process that made them (never sent to another one). */
class EffectInstruction(val effect: () -> Unit)
class MapAttribute(val attr: Attribute<*>, val transform: (Any?) -> Any?)
class ReifyEntities(val eids: List<EID>)
