package com.jetbrains.toolbox.ipc

/**
 * A message on the IPC socket is not a well-formed IPC request.
 */
class IpcRequestParseException(message: String) : Exception(message)
