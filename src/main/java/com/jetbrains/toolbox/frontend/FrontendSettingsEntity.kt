/*
 * Keeps one durable settings entity that records whether the frontend process is allowed. The
 * setter creates the entity on first use, tagged with the toolbox storage key. The reader returns
 * false when no entity exists.
 */
package com.jetbrains.toolbox.frontend

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.serializer

internal class FrontendSettingsEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<FrontendSettingsEntity>(FrontendSettingsEntity::class, ::FrontendSettingsEntity) {
    private val allowFrontendProcessAttr = requiredValue("allowFrontendProcess", Boolean.serializer())

    fun setAllowFrontendProcess(changeScope: ChangeScope, value: Boolean) {
      // When no entity exists, a new one is created with the value and the storage key. The
      // assignment below then writes the value for both new and existing entities.
      val settingsEntity = singleOrNull() ?: changeScope.new(this) {
        it[allowFrontendProcessAttr] = value
        it[Durable.storageKeyAttr] = toolboxStorageKey
      }
      with(changeScope) { settingsEntity[allowFrontendProcessAttr] = value }
    }

    val allowFrontendProcess: Boolean
      get() {
        return singleOrNull()?.allowFrontendProcess ?: false
      }
  }

  val allowFrontendProcess: Boolean by allowFrontendProcessAttr
}
