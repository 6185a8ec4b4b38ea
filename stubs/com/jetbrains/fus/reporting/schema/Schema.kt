// Stand-in for the usage-statistics schema library com.jetbrains.fus.reporting.schema (not served by
// any registry here): event groups, their events and the kinds of field an event carries, each with
// the validation rules its values must pass ("{enum:a|b}", "{enum#name}", "{regexp:...}", "{regexp#name}").
package com.jetbrains.fus.reporting.schema

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A value as written to the event log. */
class FieldValue private constructor(val json: JsonElement) {
  companion object {
    fun of(value: String): FieldValue = FieldValue(JsonPrimitive(value))
    fun of(value: Number): FieldValue = FieldValue(JsonPrimitive(value))
    fun of(value: Boolean): FieldValue = FieldValue(JsonPrimitive(value))
    fun of(value: List<String>): FieldValue = FieldValue(JsonArray(value.map { JsonPrimitive(it) }))
  }
}

abstract class EventField<T> {
  abstract val name: String
  abstract val description: String?
  abstract val validationRule: List<String>
  abstract fun getValue(value: T): FieldValue
}

abstract class PrimitiveEventField<T> : EventField<T>()

@PublishedApi internal class SimpleField<T>(override val name: String, override val description: String?,
                             override val validationRule: List<String>, private val convert: (T) -> FieldValue) :
  PrimitiveEventField<T>() {
  override fun getValue(value: T): FieldValue = convert(value)
}

abstract class StringEventField(override val name: String, override val description: String?) : PrimitiveEventField<String>() {
  override fun getValue(value: String): FieldValue = FieldValue.of(value)

  class ValidatedByAllowedValues(name: String, description: String?, val allowedValues: List<String>) :
    StringEventField(name, description) {
    override val validationRule: List<String> = listOf("{enum:${allowedValues.joinToString("|")}}")
  }

  class ValidatedByEnum(name: String, enumRef: String, description: String? = null) : StringEventField(name, description) {
    override val validationRule: List<String> = listOf("{enum#$enumRef}")
  }

  class ValidatedByRegexp(name: String, regexpRef: String, description: String? = null) : StringEventField(name, description) {
    override val validationRule: List<String> = listOf("{regexp#$regexpRef}")
  }

  class ValidatedByInlineRegexp(name: String, regexp: String, description: String? = null) : StringEventField(name, description) {
    override val validationRule: List<String> = listOf("{regexp:$regexp}")
  }
}

object EventFields {
  fun Boolean(name: String, description: String? = null): PrimitiveEventField<Boolean> =
    SimpleField(name, description, listOf("{enum#boolean}")) { FieldValue.of(it) }

  fun Int(name: String, description: String? = null): PrimitiveEventField<Int> =
    SimpleField(name, description, listOf("{regexp#integer}")) { FieldValue.of(it) }

  fun Long(name: String, description: String? = null): PrimitiveEventField<Long> =
    SimpleField(name, description, listOf("{regexp#integer}")) { FieldValue.of(it) }

  fun Float(name: String, description: String? = null): PrimitiveEventField<Float> =
    SimpleField(name, description, listOf("{regexp#float}")) { FieldValue.of(it) }

  fun String(name: String, allowedValues: List<String>, description: String? = null): StringEventField =
    StringEventField.ValidatedByAllowedValues(name, description, allowedValues)

  fun StringValidatedByEnum(name: String, enumRef: String, description: String? = null): StringEventField =
    StringEventField.ValidatedByEnum(name, enumRef, description)

  fun StringValidatedByRegexp(name: String, regexpRef: String, description: String? = null): StringEventField =
    StringEventField.ValidatedByRegexp(name, regexpRef, description)

  fun StringValidatedByInlineRegexp(name: String, regexp: String, description: String? = null): StringEventField =
    StringEventField.ValidatedByInlineRegexp(name, regexp, description)

  fun StringList(name: String, allowedValues: List<String>, description: String? = null): PrimitiveEventField<List<String>> =
    SimpleField(name, description, listOf("{enum:${allowedValues.joinToString("|")}}")) { FieldValue.of(it) }

  /** An id that the caller has already anonymized (a hash). */
  fun AnonymizedId(name: String, description: String? = null): PrimitiveEventField<String> =
    SimpleField(name, description, listOf("{regexp#hash}")) { FieldValue.of(it) }

  /** An enum constant, written as [transform] gives it (its toString() by default). */
  fun <E : Enum<E>> Enum(name: String, enumClass: Class<E>, transform: (E) -> String = { it.toString() }): PrimitiveEventField<E> =
    SimpleField(name, null, listOf("{enum:${enumClass.enumConstants.joinToString("|") { transform(it) }}}")) {
      FieldValue.of(transform(it))
    }

  inline fun <reified E : Enum<E>> Enum(name: String, noinline transform: (E) -> String = { it.toString() }): PrimitiveEventField<E> =
    Enum(name, E::class.java, transform)
}

/** The fields of an event whose values are set by name (see FeatureUsageLogger.logVararg). */
abstract class FieldListDescription {
  val fields: MutableList<EventField<*>> = mutableListOf()
  val values: MutableMap<EventField<*>, Any> = LinkedHashMap()

  fun <T> field(field: EventField<T>): ReadWriteProperty<FieldListDescription, T?> {
    fields.add(field)
    return object : ReadWriteProperty<FieldListDescription, T?> {
      @Suppress("UNCHECKED_CAST")
      override fun getValue(thisRef: FieldListDescription, property: KProperty<*>): T? = values[field] as T?
      override fun setValue(thisRef: FieldListDescription, property: KProperty<*>, value: T?) {
        if (value == null) values.remove(field) else values[field] = value
      }
    }
  }
}

abstract class BaseEventId(val group: EventLogGroup, val eventId: String, val description: String?)

class EventId(group: EventLogGroup, eventId: String, description: String?) : BaseEventId(group, eventId, description)
class EventId1<T1>(group: EventLogGroup, eventId: String, description: String?, val field1: EventField<T1>) :
  BaseEventId(group, eventId, description)
class EventId2<T1, T2>(group: EventLogGroup, eventId: String, description: String?, val field1: EventField<T1>,
                       val field2: EventField<T2>) : BaseEventId(group, eventId, description)
class EventId3<T1, T2, T3>(group: EventLogGroup, eventId: String, description: String?, val field1: EventField<T1>,
                           val field2: EventField<T2>, val field3: EventField<T3>) : BaseEventId(group, eventId, description)
class VarargEventId<T : FieldListDescription>(group: EventLogGroup, eventId: String, description: String?,
                                              val fields: () -> T) : BaseEventId(group, eventId, description)

class EventLogGroup(val id: String, val version: Int, val type: Type, val description: String? = null) {
  enum class Type { COUNTER, STATE }

  val events: MutableList<BaseEventId> = mutableListOf()

  private fun <E : BaseEventId> add(event: E): E = event.also { events.add(it) }

  fun registerEvent(eventId: String, description: String? = null): EventId = add(EventId(this, eventId, description))

  fun <T1> registerEvent(eventId: String, field1: EventField<T1>, description: String? = null): EventId1<T1> =
    add(EventId1(this, eventId, description, field1))

  fun <T1, T2> registerEvent(eventId: String, field1: EventField<T1>, field2: EventField<T2>,
                             description: String? = null): EventId2<T1, T2> =
    add(EventId2(this, eventId, description, field1, field2))

  fun <T1, T2, T3> registerEvent(eventId: String, field1: EventField<T1>, field2: EventField<T2>, field3: EventField<T3>,
                                 description: String? = null): EventId3<T1, T2, T3> =
    add(EventId3(this, eventId, description, field1, field2, field3))

  fun <T : FieldListDescription> registerEvent(eventId: String, fields: () -> T, description: String? = null): VarargEventId<T> =
    add(VarargEventId(this, eventId, description, fields))
}
