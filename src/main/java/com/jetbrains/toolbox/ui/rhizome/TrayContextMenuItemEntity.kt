/*
 * Keeps a tray context menu item as an entity with a localizable label and a callback to run. Both
 * attributes are required and are read only through private properties.
 */
package com.jetbrains.toolbox.ui.rhizome

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.api.localization.LocalizableString

class TrayContextMenuItemEntity(override val eid: EID) : Entity {
  companion object : EntityType<TrayContextMenuItemEntity>(TrayContextMenuItemEntity::class, ::TrayContextMenuItemEntity) {
    private val TextAttr = requiredTransient<LocalizableString>("text")
    private val ExecuteAttr = requiredTransient<() -> Unit>("execute")
  }

  private val text: LocalizableString by TextAttr
  private val execute: () -> Unit by ExecuteAttr
}
