package com.jetbrains.toolbox.openssh

/**
 * One ssh run: its id (also TB_ASKPASS_SESSION_ID) and the environment the process is started with;
 * [BeforeSshListener]s may add entries before the process starts.
 */
interface SshContext {
    val id: String
    val environment: MutableMap<String, String>
}
