/*
 * Declares a suspending yes-or-no check of whether a server URL answers.
 */
package com.jetbrains.toolbox.enterprise

interface EnterpriseServerReachabilityChecker {
    suspend fun isServerReachable(serverUrl: String): Boolean
}
