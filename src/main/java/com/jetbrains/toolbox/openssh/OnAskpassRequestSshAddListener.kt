/*
 * Single-method suspending callback that receives an SshAddContext on each askpass request.
 */
package com.jetbrains.toolbox.openssh

fun interface OnAskpassRequestSshAddListener {
    suspend fun onAskpassRequest(context: SshAddContext)
}
