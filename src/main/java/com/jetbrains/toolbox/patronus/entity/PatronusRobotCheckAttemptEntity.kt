/*
 * Keeps each attempt of a robot check as a durable rhizomedb entity, with every property delegated
 * to an attribute declared in the companion object. Attributes are built with requiredValue or
 * optionalValue plus a kotlinx serializer. Robot and check ids are indexed, and the attempt id is
 * unique. createOrUpdate must run inside a ChangeScope and upserts by that unique id. getAttempts
 * reads back all attempts stored under one robot id.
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

/**
 * The class holds nothing but eid; each property is delegated to the matching companion attribute,
 * so reads go through that attribute rather than fields of this object.
 */
class PatronusRobotCheckAttemptEntity(override val eid: EID) : Entity {

    private val robotId: String by RobotIdAttr

    val checkId: String by CheckIdAttr

    val id: String by IdAttr

    val number: Int by NumberAttr

    private val buildId: String by BuildIdAttr

    val buildUrl: String by BuildUrlAttr

    private val startedAt: Instant by StartedAtAttr

    /**
     * Null when no finishedAt value is stored, because its attribute is optional.
     */
    private val finishedAt: Instant? by FinishedAtAttr

    val status: PatronusRobotCheckAttemptEntityStatus by StatusAttr

    private val failedTestsNumber: Int? by FailedTestsNumberAttr

    private val failedBuildsNumber: Int? by FailedBuildsNumberAttr

    private val failedToStartBuildsNumber: Int? by FailedToStartBuildsNumberAttr

    private val cancellationIgnoreReason: String? by CancellationIgnoreReasonAttr

    /**
     * Registers the entity type with version 1 and builds instances from an EID through the
     * constructor reference.
     */
    companion object : DurableEntityType<PatronusRobotCheckAttemptEntity>(
        PatronusRobotCheckAttemptEntity::class, 1, ::PatronusRobotCheckAttemptEntity
    ) {
        /**
         * Indexed so that getAttempts can look up attempts by robot id.
         */
        val RobotIdAttr: Required<String> = requiredValue("robotId", String.serializer(), Indexing.INDEXED)

        val CheckIdAttr: Required<String> = requiredValue("checkId", String.serializer(), Indexing.INDEXED)

        /**
         * Unique, which lets createOrUpdate use it as the upsert key, so two attempts cannot share
         * one id.
         */
        val IdAttr: Required<String> = requiredValue("id", String.serializer(), Indexing.UNIQUE)

        val NumberAttr: Required<Int> = requiredValue("number", Int.serializer())

        val BuildIdAttr: Required<String> = requiredValue("buildId", String.serializer())

        val BuildUrlAttr: Required<String> = requiredValue("buildUrl", String.serializer())

        val StartedAtAttr: Required<Instant> = requiredValue("startedAt", Instant.serializer())

        val FinishedAtAttr: Optional<Instant> = optionalValue("finishedAt", Instant.serializer())

        val StatusAttr: Required<PatronusRobotCheckAttemptEntityStatus> =
            requiredValue("status", PatronusRobotCheckAttemptEntityStatus.serializer())

        val FailedTestsNumberAttr: Optional<Int> = optionalValue("failedTestsNumber", Int.serializer())

        val FailedBuildsNumberAttr: Optional<Int> = optionalValue("failedBuildsNumber", Int.serializer())

        val FailedToStartBuildsNumberAttr: Optional<Int> =
            optionalValue("failedToStartBuildsNumber", Int.serializer())

        val CancellationIgnoreReasonAttr: Optional<String> =
            optionalValue("cancellationIgnoreReason", String.serializer())

        /**
         * Collects every entity whose robot id equals the argument, and returns an empty list when
         * none match.
         */
        fun getAttempts(robotId: String): List<PatronusRobotCheckAttemptEntity> =
            entities(RobotIdAttr, robotId).toList()

        // Keyed by the unique id; the cancellation reason is only written when present.
        context(ChangeScope)
        fun createOrUpdate(
            robotId: String,
            checkId: String,
            id: String,
            number: Int,
            buildId: String,
            buildUrl: String,
            startedAt: Instant,
            finishedAt: Instant?,
            status: PatronusRobotCheckAttemptEntityStatus,
            failedTestsNumber: Int?,
            failedBuildsNumber: Int?,
            failedToStartBuildsNumber: Int?,
            cancellationIgnoreReason: String?
        ): PatronusRobotCheckAttemptEntity =
            upsert(this, IdAttr, id) {
                // Robot and check ids are overwritten on every call, so reusing an id with another
                // robotId moves that attempt to the new robot.
                it.set(RobotIdAttr, robotId)
                it.set(CheckIdAttr, checkId)
                it.set(NumberAttr, number)
                it.set(BuildIdAttr, buildId)
                it.set(BuildUrlAttr, buildUrl)
                it.set(StartedAtAttr, startedAt)
                it.set(FinishedAtAttr, finishedAt)
                it.set(StatusAttr, status)
                it.set(FailedTestsNumberAttr, failedTestsNumber)
                it.set(FailedBuildsNumberAttr, failedBuildsNumber)
                it.set(FailedToStartBuildsNumberAttr, failedToStartBuildsNumber)
                // Because set is skipped here, a reason stored by an earlier call stays in place,
                // so a later null never erases it.
                if (cancellationIgnoreReason != null) {
                    it.set(CancellationIgnoreReasonAttr, cancellationIgnoreReason)
                }
            }
    }
}
