/*
 * Stores one failed test from a robot check attempt as a durable rhizomedb entity, with each
 * reported field held in its own attribute on the companion type. Writes go through
 * createOrUpdate, which must run inside a ChangeScope and upserts by test run id, so reporting the
 * same run again updates that entity instead of adding a second one. Reads go through
 * getFailedTestForAttempt, which uses the attempt id index to list the failed tests of one
 * attempt. Instances expose only the name, the ignore flag and the ignore reason publicly.
 */
package com.jetbrains.toolbox.patronus.entity

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.serializer

class PatronusRobotCheckAttemptFailedTestEntity(override val eid: Int) : Entity {
  /**
   * The constructor reference is how the type builds an instance from an entity id.
   */
  companion object : DurableEntityType<PatronusRobotCheckAttemptFailedTestEntity>(
    PatronusRobotCheckAttemptFailedTestEntity::class, version = 1,
    ::PatronusRobotCheckAttemptFailedTestEntity
  ) {
    /**
     * Indexed attributes can be looked up by value; the attemptId index is what
     * getFailedTestForAttempt queries.
     */
    val robotIdAttr = requiredValue("robotId", String.serializer(), Indexing.INDEXED)

    val attemptIdAttr = requiredValue("attemptId", String.serializer(), Indexing.INDEXED)
    val checkIdAttr = requiredValue("checkId", String.serializer())
    /**
     * UNIQUE allows at most one entity per testRunId, which is what lets upsert find the existing
     * entity to update.
     */
    val testRunIdAttr = requiredValue("testRunId", String.serializer(), Indexing.UNIQUE)
    val nameAttr = requiredValue("name", String.serializer())
    val isIgnoredFailureAttr = requiredValue("isIgnoredFailure", Boolean.serializer())
    /**
     * Optional attributes take nullable values, so a failure that is not ignored can carry a null
     * reason.
     */
    val ignoreReasonAttr = optionalValue("ignoreReason", String.serializer())

    val buildIdAttr = requiredValue("buildId", String.serializer())
    val testIdAttr = requiredValue("testId", String.serializer())
    val oldUiUrlAttr = optionalValue("oldUiUrl", String.serializer())
    val testHistoryUrlAttr = optionalValue("testHistoryUrl", String.serializer())
    val testNameMethodWithParametersAttr = optionalValue("testNameMethodWithParameters", String.serializer())
    val testNameClassAttr = optionalValue("testNameClass", String.serializer())
    val testNamePackageAttr = optionalValue("testNamePackage", String.serializer())
    val testNameSuiteAttr = optionalValue("testNameSuite", String.serializer())
    val testNameWithoutSuiteAttr = optionalValue("testNameWithoutSuite", String.serializer())

    /**
     * Returns an empty list when no entity has this attempt id.
     */
    fun getFailedTestForAttempt(attemptId: String) = attemptIdAttr.entities(attemptId).toList()

    context(ChangeScope)
    fun createOrUpdate(
      robotId: String,
      attemptId: String,
      checkId: String,
      name: String,
      isIgnoredFailure: Boolean,
      ignoreReason: String?,
      buildId: String,
      testId: String,
      testRunId: String,
      oldUiUrl: String?,
      testHistoryUrl: String?,
      testNameMethodWithParameters: String?,
      testNameClass: String?,
      testNamePackage: String?,
      testNameSuite: String?,
      testNameWithoutSuite: String?,
    ): PatronusRobotCheckAttemptFailedTestEntity {
      // testRunId is the unique key of an entity
      return upsert(testRunIdAttr, testRunId) {
        // Every attribute is set on both create and update, so an update writes each argument,
        // nulls included, over the earlier values.
        it.set(robotIdAttr, robotId)
        it.set(attemptIdAttr, attemptId)
        it.set(checkIdAttr, checkId)
        it.set(nameAttr, name)
        it.set(isIgnoredFailureAttr, isIgnoredFailure)
        it.set(ignoreReasonAttr, ignoreReason)
        it.set(buildIdAttr, buildId)
        it.set(testIdAttr, testId)
        // Writes the key again with the same value the upsert matched on.
        it.set(testRunIdAttr, testRunId)
        it.set(oldUiUrlAttr, oldUiUrl)
        it.set(testHistoryUrlAttr, testHistoryUrl)
        it.set(testNameMethodWithParametersAttr, testNameMethodWithParameters)
        it.set(testNameClassAttr, testNameClass)
        it.set(testNamePackageAttr, testNamePackage)
        it.set(testNameSuiteAttr, testNameSuite)
        it.set(testNameWithoutSuiteAttr, testNameWithoutSuite)
      }
    }
  }

  /**
   * Properties are read from the database through their attribute delegates.
   */
  private val robotId by robotIdAttr

  private val attemptId by attemptIdAttr

  private val checkId by checkIdAttr

  val name by nameAttr

  val isIgnoredFailure by isIgnoredFailureAttr

  val ignoreReason by ignoreReasonAttr

  private val buildId by buildIdAttr

  private val testId by testIdAttr

  private val testRunId by testRunIdAttr

  private val oldUiUrl by oldUiUrlAttr

  private val testHistoryUrl by testHistoryUrlAttr

  private val testNameMethodWithParameters by testNameMethodWithParametersAttr

  private val testNameClass by testNameClassAttr

  private val testNamePackage by testNamePackageAttr

  private val testNameSuite by testNameSuiteAttr

  private val testNameWithoutSuite by testNameWithoutSuiteAttr
}
