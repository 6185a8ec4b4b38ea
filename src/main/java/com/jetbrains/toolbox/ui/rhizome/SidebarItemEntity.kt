/*
 * Describes a sidebar entry as an entity: its text, an optional icon, the id of the screen it
 * opens and where it sits. The public getters expose the private attributes so other code can
 * query or set them.
 */
package com.jetbrains.toolbox.ui.rhizome

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.toolbox.platform.ui.images.Image
import kotlinx.serialization.builtins.serializer

class SidebarItemEntity(override val eid: EID) : Entity {
  companion object : EntityType<SidebarItemEntity>(SidebarItemEntity::class, ::SidebarItemEntity) {
    private val TextAttr = requiredValue("text", String.serializer())
    private val IconSourceAttr = optionalTransient<Image>("icon")
    private val ScreenToShowAttr = requiredTransient<String>("screenId")
    /**
     * Position is indexed so entries can be found by it. AfterRecents is the only value the enum
     * offers.
     */
    private val PositionAttr = requiredTransient<PositionToDisplay>("position", Indexing.INDEXED)
    val textAttr get() = TextAttr
    val iconSourceAttr get() = IconSourceAttr
    val screenToShowAttr get() = ScreenToShowAttr
    val positionAttr get() = PositionAttr
  }

  enum class PositionToDisplay {
    AfterRecents
  }

  val text: String by TextAttr
  val iconSource: Image? by IconSourceAttr
  val screen: String by ScreenToShowAttr
  private val position: PositionToDisplay by PositionAttr
}
