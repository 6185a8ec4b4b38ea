/*
 * Defines a durable entity that points to a dialog's content entity through a required reference.
 * newDialog creates one within a given change scope and sets that reference.
 */
package com.jetbrains.toolbox.frontend

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.kernel.DurableEntityType
import fleet.kernel.shared

class FrontendDialogEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<FrontendDialogEntity>(FrontendDialogEntity::class, ::FrontendDialogEntity) {
    val ContentAttribute: Attributes<FrontendDialogEntity>.Required<Entity> = requiredRef<Entity>("content")

    fun newDialog(changeScope: ChangeScope, content: Entity): FrontendDialogEntity {
      // Creation is wrapped in shared, so the new entity is made in that scope's shared context.
      return changeScope.shared {
        FrontendDialogEntity.new {
          it[ContentAttribute] = content
        }
      }
    }
  }

  val content: Entity by ContentAttribute
}
