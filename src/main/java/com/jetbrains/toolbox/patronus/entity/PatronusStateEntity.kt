/*
 * Keeps one durable record of the Patronus auth state, last update result and last successful
 * update time. ensureStateExists returns that record and creates it with defaults when none
 * exists. Both setters write through it, so they work even before the record exists. Each of these
 * calls must run inside a ChangeScope.
 */
package com.jetbrains.toolbox.patronus.entity

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.toolbox.patronus.PatronusAuthState
import fleet.kernel.DurableEntityType
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class PatronusStateEntity(override val eid: Int) : Entity {
  companion object : DurableEntityType<PatronusStateEntity>(PatronusStateEntity::class, 1, ::PatronusStateEntity) {
    private val AuthStateAttr = requiredValue("authState", PatronusAuthState.serializer())
    private val LastUpdateResultAttr = requiredValue("lastUpdateResult", PatronusLastUpdateResult.serializer())
    private val LastSuccessfulUpdateAttr = requiredValue("lastSuccessfulUpdate", Instant.serializer())

    context(ChangeScope)
    /**
     * A new record starts as NoAuth, Success and DISTANT_PAST, and that time sorts before any real
     * timestamp.
     */
    fun ensureStateExists(): PatronusStateEntity {
      return singleOrNull() ?: PatronusStateEntity.new {
        it[AuthStateAttr] = PatronusAuthState.NoAuth
        it[LastUpdateResultAttr] = PatronusLastUpdateResult.Success
        it[LastSuccessfulUpdateAttr] = Instant.DISTANT_PAST
      }
    }

    context(ChangeScope)
    fun updateLastSuccessfulUpdateTime() {
      ensureStateExists()[LastSuccessfulUpdateAttr] = Clock.System.now()
    }

    context(ChangeScope)
    fun setAuthState(authState: PatronusAuthState) {
      ensureStateExists()[AuthStateAttr] = authState
    }
  }

  /**
   * These are read through the attribute delegates, and in this code writes happen only in the
   * companion setters.
   */
  val authState: PatronusAuthState by AuthStateAttr
  val lastSuccessfulUpdate: Instant by LastSuccessfulUpdateAttr
}
