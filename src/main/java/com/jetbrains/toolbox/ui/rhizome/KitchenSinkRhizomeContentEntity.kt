/*
 * Defines an entity type with no attributes of its own, durable like the tab entities, whose
 * companion hands back one instance per database.
 */
package com.jetbrains.toolbox.ui.rhizome

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.kernel.DurableEntityType
import fleet.kernel.shared

class KitchenSinkRhizomeContentEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<KitchenSinkRhizomeContentEntity>(KitchenSinkRhizomeContentEntity::class, ::KitchenSinkRhizomeContentEntity) {
    // Returns the single shared content entity, creating it on first use.
    context(ChangeScope)
    fun getOrCreate(): KitchenSinkRhizomeContentEntity {
      // Both the lookup and the creation run in the same shared block, so the check and the insert
      // happen in one change.
      return shared {
        singleOrNull()
        ?: new {}
      }
    }
  }
}
