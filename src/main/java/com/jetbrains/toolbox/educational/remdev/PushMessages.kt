/*
 * User-facing status strings shown while connecting to a remote host, downloading resources or
 * failing.
 */
package com.jetbrains.toolbox.educational.remdev

object PushMessages {
    val CONNECTING: String = "Connecting to the remote host"
    val DOWNLOADING_JB_CLIENT: String = "Downloading resources, it may take up to a few minutes"
    val CONNECTION_FAILED: String = "Connection failed"
}
