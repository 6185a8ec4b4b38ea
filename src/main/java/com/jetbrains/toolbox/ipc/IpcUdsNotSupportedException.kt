/*
 * Wraps an UnsupportedOperationException as its cause, with a fixed UDS message.
 */
package com.jetbrains.toolbox.ipc

class IpcUdsNotSupportedException(e: UnsupportedOperationException) : Exception("UDS is not supported", e)
