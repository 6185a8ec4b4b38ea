package com.jetbrains.toolbox.openssh

import kotlinx.coroutines.CoroutineScope

/**
 * Builds an [SshAgentInterface] for one ssh-add environment.
 */
fun interface SshAgentInterfaceFactory {
    fun create(
        initialEnvironment: Map<String, String>,
        onAskpassRequestListeners: List<OnAskpassRequestSshAddListener>,
        scope: CoroutineScope,
    ): SshAgentInterface
}
