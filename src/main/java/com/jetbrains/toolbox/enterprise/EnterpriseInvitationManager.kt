/*
 * Contract for enterprise invitations: validating a machine config URL into a suggestion, handling
 * that URL, and signalling completion through done.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.protocolhandler.ProtocolHandler

interface EnterpriseInvitationManager : ProtocolHandler {
    suspend fun readAndValidate(configURL: String): ToolboxEnterpriseMachineConfigSuggestion?

    suspend fun handleMachineConfigUrl(machineConfigUrl: String)

    fun done()
}
