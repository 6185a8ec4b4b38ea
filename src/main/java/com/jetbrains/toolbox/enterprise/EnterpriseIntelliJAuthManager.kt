package com.jetbrains.toolbox.enterprise

interface EnterpriseIntelliJAuthManager {
    suspend fun grabEnterpriseToken(verifyToken: Boolean): EnterpriseIntelliJAuthResponse?
    suspend fun handleCommand(request: EnterpriseIntelliJAuthRequest)
}
