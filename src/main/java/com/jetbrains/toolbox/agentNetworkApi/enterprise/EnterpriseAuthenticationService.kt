package com.jetbrains.toolbox.agentNetworkApi.enterprise

import com.jetbrains.toolbox.accounts.AuthToken
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/**
 * Enterprise authentication service for joining or leaving an organization.
 */
@Rpc
interface EnterpriseAuthenticationService {

    /**
     * Joins an enterprise organization.
     * @param baseUrl the base URL of the organization
     * @param configBytes configuration bytes of the organization
     * @param authorization authorization token
     */
    suspend fun joinOrganization(baseUrl: String, configBytes: ByteArray, authorization: AuthToken)

    /**
     * Leaves the organization.
     */
    suspend fun leaveOrganization()

    /**
     * Streams token refresh requests.
     */
    fun tokenRefreshRequests(): Flow<String>
}
