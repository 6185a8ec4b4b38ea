/*
 * IPC start result whose startIpc is handed the running ToolboxApplication.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.ToolboxApplication

interface MainInstance : IpcStartResult {
  fun startIpc(app: ToolboxApplication)
}
