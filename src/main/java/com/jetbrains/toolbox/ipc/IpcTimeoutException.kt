/*
 * Exception that carries only a message string, for IPC timeouts.
 */
package com.jetbrains.toolbox.ipc

class IpcTimeoutException(message: String) : Exception(message)
