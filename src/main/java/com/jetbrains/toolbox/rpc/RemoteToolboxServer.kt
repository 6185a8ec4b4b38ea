/*
 * Serves a remote process and returns a Job, which may be null.
 */
package com.jetbrains.toolbox.rpc

import kotlinx.coroutines.Job

interface RemoteToolboxServer {
    suspend fun serve(process: RemoteToolboxProcess): Job?
}
