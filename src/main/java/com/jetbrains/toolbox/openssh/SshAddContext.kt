/*
 * Identifies one ssh-add run's key and environment, and lets the run be cancelled.
 */
package com.jetbrains.toolbox.openssh

interface SshAddContext {
    val id: String
    val keyPath: String
    val environment: Map<String, String>
    
    fun cancel()
}
