/*
 * Thrown when a main instance already answers; the message carries its pid.
 */
package com.jetbrains.toolbox.ipc

class IpcMainInstanceIsAlreadyRunningException(pid: Long) : Exception("Main instance is already running (pid=$pid)")
