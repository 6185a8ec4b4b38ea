/*
 * Contract for obtaining an enterprise token and handling incoming IntelliJ authorization
 * requests.
 */
package com.jetbrains.toolbox.enterprise

interface EnterpriseIntelliJAuthManager {
    suspend fun grabEnterpriseToken(requireNew: Boolean): EnterpriseIntelliJAuthResponse
    suspend fun handleCommand(request: EnterpriseIntelliJAuthRequest)
}
