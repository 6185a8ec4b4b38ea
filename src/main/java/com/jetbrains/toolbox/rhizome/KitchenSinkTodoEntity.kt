package com.jetbrains.toolbox.rhizome

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.shared
import kotlinx.serialization.builtins.serializer

class KitchenSinkTodoEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<KitchenSinkTodoEntity>(KitchenSinkTodoEntity::class, ::KitchenSinkTodoEntity) {
    private val TitleAttr = requiredValue("title", String.serializer())
    private val DoneAttr = requiredValue("done", Boolean.serializer())

    fun create(changeScope: ChangeScope, title: String, done: Boolean = false) = changeScope.shared {
      KitchenSinkTodoEntity.new {
        it[TitleAttr] = title
        it[DoneAttr] = done
        it[Durable.storageKeyAttr] = toolboxStorageKey
      }
    }
  }

  val title by TitleAttr
  val done by DoneAttr

  /**
   * Writes into the caller's open ChangeScope directly, without the shared block that create wraps
   * around its work.
   */
  fun setDone(changeScope: ChangeScope, done: Boolean) {
    with(changeScope) { this@KitchenSinkTodoEntity[DoneAttr] = done }
  }
}
