/*
 * Marker type for the result of starting IPC, implemented by MainInstance.
 */
package com.jetbrains.toolbox.ipc

interface IpcStartResult
