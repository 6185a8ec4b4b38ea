/*
 * Stores robot checks as durable database entities, each keyed by a unique id and grouped under a
 * robot id. The companion object declares the attribute schema, and the entity's properties are
 * delegated to those attributes. getChecks reads every check for one robot through the robot id
 * index. createOrUpdate writes a check in one step, setting every attribute from its arguments
 * each time it is called.
 */
package com.jetbrains.toolbox.patronus.entity

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import fleet.kernel.DurableEntityType
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.serializer

class PatronusRobotCheckEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<PatronusRobotCheckEntity>(PatronusRobotCheckEntity::class, 1, ::PatronusRobotCheckEntity) {
    /**
     * INDEXED lets getChecks find checks by robot id, and many checks may share one robot id.
     */
    val robotIdAttr = requiredValue("robotId", String.serializer(), Indexing.INDEXED)
    /**
     * UNIQUE makes id the key that createOrUpdate upserts on, so there is at most one entity per
     * id.
     */
    val idAttr = requiredValue("id", String.serializer(), Indexing.UNIQUE)
    val nameAttr = requiredValue("name", String.serializer())
    val statusAttr = requiredValue("status", PatronusRobotCheckEntityStatus.serializer())
    val queuedAtAttr = optionalValue("queuedAt", Instant.serializer())
    val startedAtAttr = optionalValue("startedAt", Instant.serializer())
    val finishedAtAttr = optionalValue("finishedAt", Instant.serializer())
    val queuePositionAttr = optionalValue("queuePosition", Int.serializer())
    val skipReasonAttr = optionalValue("skipReason", String.serializer())
    val attemptLimitAttr = requiredValue("attemptLimit", Int.serializer())
    val buildConfigurationUrlAttr = requiredValue("buildConfigurationUrl", String.serializer())

    /**
     * Returns all checks stored under this robot id, or an empty list when there are none.
     */
    fun getChecks(robotId: String): List<PatronusRobotCheckEntity> {
      return robotIdAttr.entities(robotId).toList()
    }

    /**
     * Needs a ChangeScope context, so it can only be called where changes to the database are
     * allowed.
     */
    context(ChangeScope)
    fun createOrUpdate(
      robotId: String,
      id: String,
      name: String,
      status: PatronusRobotCheckEntityStatus,
      queuedAt: Instant?,
      startedAt: Instant?,
      finishedAt: Instant?,
      buildConfigurationUrl: String,
      queuePosition: Int?,
      skipReason: String?,
      attemptLimit: Int
    ): PatronusRobotCheckEntity {
      // upsert finds the entity with this id or creates it, so calling this twice with the same id
      // updates one entity rather than adding a second.
      return upsert(this, idAttr, id) {
        it.set(robotIdAttr, robotId)
        it.set(nameAttr, name)
        it.set(statusAttr, status)
        // Optional attributes take the argument as given, so a null argument writes null here and
        // does not keep an earlier value.
        it.set(queuedAtAttr, queuedAt)
        it.set(startedAtAttr, startedAt)
        it.set(finishedAtAttr, finishedAt)
        it.set(buildConfigurationUrlAttr, buildConfigurationUrl)
        it.set(queuePositionAttr, queuePosition)
        it.set(skipReasonAttr, skipReason)
        it.set(attemptLimitAttr, attemptLimit)
      }
    }
  }

  /**
   * Each delegated property reads its attribute from the database; only id, name and status are
   * visible outside the class.
   */
  private val robotId: String by robotIdAttr

  val id: String by idAttr

  val name: String by nameAttr

  val status: PatronusRobotCheckEntityStatus by statusAttr

  private val queuedAt: Instant? by queuedAtAttr

  private val startedAt: Instant? by startedAtAttr

  private val finishedAt: Instant? by finishedAtAttr

  private val queuePosition: Int? by queuePositionAttr

  private val skipReason: String? by skipReasonAttr

  private val attemptLimit: Int by attemptLimitAttr

  private val buildConfigurationUrl: String by buildConfigurationUrlAttr
}
