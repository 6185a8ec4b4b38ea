/*
 * Stores a durable, named tab that points at any content entity. The create method sets both
 * required attributes in one change, and the name and content properties read them back.
 */
package com.jetbrains.toolbox.ui.rhizome

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.serializer

class KitchenSinkTabEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<KitchenSinkTabEntity>(KitchenSinkTabEntity::class, ::KitchenSinkTabEntity) {
    private val NameAttr = requiredValue("name", String.serializer())
    /**
     * A reference attribute holds another entity rather than a serialized value, so the content
     * can be of any entity type.
     */
    private val ContentAttr = requiredRef<Entity>("content")

    context(ChangeScope)
    fun create(name: String, content: Entity): KitchenSinkTabEntity = this@ChangeScope.new(this) {
      it.set(NameAttr, name)
      it.set(ContentAttr, content)
    }
  }

  val name: String by NameAttr
  val content: Entity by ContentAttr
}
