/*
 * Stores one transient Clock in the database. In a shared change, create returns the existing
 * WallClockEntity and ignores the new clock; if none exists, it registers the type and then
 * creates the entity.
 */
package com.jetbrains.toolbox.rhizome

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.kernel.shared
import kotlinx.datetime.Clock

class WallClockEntity(override val eid: EID) : Entity {
  companion object :  EntityType<WallClockEntity>(WallClockEntity::class, ::WallClockEntity) {
    private val ClockAttribute = requiredTransient<Clock>("clock")
    context(ChangeScope)
    fun create(clock: Clock) = shared {
      singleOrNull() ?: run {
        register(WallClockEntity)
        WallClockEntity.new {
          it[ClockAttribute] = clock
        }
      }
    }
  }
}
