/*
 * Contract for an end-user agreement screen: observable state, agreement text, toggles, an
 * acceptance check and committing acceptance.
 */
package com.jetbrains.toolbox.viewmodel

import kotlinx.coroutines.flow.StateFlow

interface EndUserAgreementViewModel {
    val state: StateFlow<EndUserAgreementState>

    val euaText: String

    fun setAccepted(isAccepted: Boolean)

    fun setStatisticsReportingAllowed(isAllowed: Boolean)

    fun validateEuaAccepted(): Boolean

    fun acceptEua()
}
