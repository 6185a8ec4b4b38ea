/*
 * Seeds the local copy with a logged-in enterprise state, syncs it from accounts whose enterprise
 * has no account, and checks that the copy is replaced by that logged-out state.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.runtime.mutableStateOf
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/** The enterprise section shows the company card again once its account logs out. */
class EnterpriseStateSyncTest {
    @Test
    fun logoutRefreshesTheCopy() = runBlocking {
        val loggedOut = SettingsViewState.Enterprise(null, null, "Company", "https://tbe.example", true)
        // The same enterprise with only the account filled in, so the two states differ in that
        // field alone.
        val loggedIn = loggedOut.copy(account = SettingsViewState.Enterprise.Account("1", "Jane Doe", null))
        val copy = mutableStateOf<SettingsViewState.Enterprise?>(loggedIn)
        syncEnterpriseState(SettingsViewState.Accounts(null, loggedOut), copy)
        assertEquals(loggedOut, copy.value)
    }
}
