/*
 * At construction it launches a collector in the given UI scope. The collector reduces the account
 * list to one flag, whether any account with an email is internal, and brings the sidebar entity
 * in line with that flag.
 */
package com.jetbrains.toolbox.patronus.ui

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.AccountWithEmail
import com.jetbrains.toolbox.ui.rhizome.SidebarItemEntity
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Shows the Patronus dashboard (screen "PatronusHome", rendered by [PatronusScreenRenderer]) in the
 * sidebar while an internal account is signed in, and takes it away when there is none.
 */
class PatronusUiInitializer(uiScope: CoroutineScope, accountManager: AccountManager) {
  init {
    uiScope.launch {
      // Because of distinctUntilChanged below, the sidebar is touched only when that flag flips,
      // not on every change to the accounts.
      accountManager.accounts
        .map { accounts -> accounts.any { (it as? AccountWithEmail)?.isInternal() == true } }
        .distinctUntilChanged()
        .collect { internal ->
          change {
            // The item is looked up again by screen id on each flip, so an existing item is kept
            // rather than added twice.
            val item = SidebarItemEntity.all().firstOrNull { it.screen == SCREEN_ID }
            if (internal && item == null) {
              SidebarItemEntity.new {
                it[SidebarItemEntity.textAttr] = "Patronus"
                it[SidebarItemEntity.screenToShowAttr] = SCREEN_ID
                it[SidebarItemEntity.positionAttr] = SidebarItemEntity.PositionToDisplay.AfterRecents
              }
            } else if (!internal && item != null) {
              item.delete()
            }
          }
        }
    }
  }

  private companion object {
    const val SCREEN_ID = "PatronusHome"
  }
}
