/*
 * Exposes the currently chosen SSH executable as observable state, which may be null.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.openssh.SshExecutable
import kotlinx.coroutines.flow.StateFlow

interface SshExecutableLocation {

    val state: StateFlow<SshExecutable?>
}
