/*
 * Suspending contract that creates an OpenSshProcess for a given OpenSshCommand.
 */
package com.jetbrains.toolbox.openssh

interface OpenSsh {

    suspend fun createProcess(command: OpenSshCommand): OpenSshProcess

}
