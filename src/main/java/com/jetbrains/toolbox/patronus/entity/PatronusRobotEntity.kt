/*
 * Keeps robot runs in a durable entity database, each found by a unique id string. The companion
 * declares typed attributes, looks robots up by id, writes a run's fields through an upsert that
 * also stamps the update time, and sets the load-request flag. Both writers run inside a
 * ChangeScope context. Entity properties read the same attributes by delegation. setLoading needs
 * the robot to exist, so createOrUpdate must have run for that id first.
 */
package com.jetbrains.toolbox.patronus.entity

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import fleet.kernel.DurableEntityType
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.serializer

class PatronusRobotEntity(override val eid: EID) : Entity {

  companion object : DurableEntityType<PatronusRobotEntity>(PatronusRobotEntity::class, 2, ::PatronusRobotEntity) {
    private val NameAttr: Attributes<PatronusRobotEntity>.Required<String> = requiredValue("name", String.serializer())
    /**
     * The unique index lets getRobot and the upsert resolve an id to at most one entity.
     */
    private val IdAttr: Attributes<PatronusRobotEntity>.Required<String> = requiredValue("id", String.serializer(), Indexing.UNIQUE)
    private val PushModeAttr: Attributes<PatronusRobotEntity>.Required<PatronusRobotEntityPushMode> = requiredValue("pushMode", PatronusRobotEntityPushMode.serializer())
    private val RepositoryAttr: Attributes<PatronusRobotEntity>.Required<String> = requiredValue("repository", String.serializer())
    private val SourceBranchAttr: Attributes<PatronusRobotEntity>.Optional<String> = optionalValue("sourceBranch", String.serializer())
    private val TargetBranchAttr: Attributes<PatronusRobotEntity>.Required<String> = requiredValue("targetBranch", String.serializer())
    private val StatusAttr: Attributes<PatronusRobotEntity>.Required<PatronusRobotEntityStatus> = requiredValue("status", PatronusRobotEntityStatus.serializer())
    private val StartedAtAttr: Attributes<PatronusRobotEntity>.Required<Instant> = requiredValue("startedAt", Instant.serializer())
    private val FinishedAtAttr: Attributes<PatronusRobotEntity>.Optional<Instant> = optionalValue("finishedAt", Instant.serializer())
    private val CommitsNumberAttr: Attributes<PatronusRobotEntity>.Optional<Int> = optionalValue("commitsNumber", Int.serializer())
    /**
     * createOrUpdate never writes this flag, so a newly created robot reads false until setLoading
     * changes it.
     */
    private val IsLoadRequestedAttr: Attributes<PatronusRobotEntity>.Required<Boolean> = requiredValue("isLoadRequested", Boolean.serializer(), default = { false })
    private val LastUpdatedAttr: Attributes<PatronusRobotEntity>.Required<Instant> = requiredValue("lastUpdated", Instant.serializer())

    /**
     * Returns null when no entity carries this id.
     */
    fun getRobot(id: String): PatronusRobotEntity? {
      return entity(IdAttr, id)
    }

    context(ChangeScope)
    fun setLoading(id: String, isLoading: Boolean) {
      // Unlike createOrUpdate this never creates a robot; an unknown id throws
      // IllegalStateException and nothing is written.
      val robot = getRobot(id) ?: error("Robot with id $id not found")
      robot.update {
        it[IsLoadRequestedAttr] = isLoading
      }
    }

    /**
     * Finds the robot by id through the unique index and creates it when absent, then overwrites
     * its fields with the given values.
     */
    context(ChangeScope)
    fun createOrUpdate(
      name: String,
      id: String,
      pushMode: PatronusRobotEntityPushMode,
      repository: String,
      sourceBranch: String?,
      targetBranch: String,
      status: PatronusRobotEntityStatus,
      startedAt: Instant,
      finishedAt: Instant?,
      commitsNumber: Int? = null,
    ): PatronusRobotEntity = upsert(IdAttr, id) {
      it[NameAttr] = name
      it[IdAttr] = id
      it[PushModeAttr] = pushMode
      it[RepositoryAttr] = repository
      // Unlike commitsNumber, a null source branch is still assigned here, as is a null finishedAt
      // below.
      it[SourceBranchAttr] = sourceBranch
      it[TargetBranchAttr] = targetBranch
      it[StatusAttr] = status
      // The update time comes from the system clock on every call, not from the caller; setLoading
      // leaves it unchanged.
      it[LastUpdatedAttr] = Clock.System.now()
      it[StartedAtAttr] = startedAt
      it[FinishedAtAttr] = finishedAt
      // An absent commit count keeps the stored value
      if (commitsNumber != null) {
        it[CommitsNumberAttr] = commitsNumber
      }
    }

  }

  val name by NameAttr
  val id by IdAttr
  val pushMode by PushModeAttr
  val repository by RepositoryAttr
  val sourceBranch by SourceBranchAttr
  val targetBranch by TargetBranchAttr
  val status by StatusAttr
  val startedAt by StartedAtAttr
  val finishedAt by FinishedAtAttr
  val commitsNumber by CommitsNumberAttr
  val isLoadRequested by IsLoadRequestedAttr
  /**
   * Exposed as lastFetched but backed by the lastUpdated attribute stamped in createOrUpdate.
   */
  val lastFetched by LastUpdatedAttr
}
