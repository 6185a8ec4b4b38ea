/*
 * Abstracts listing running processes as pairs of process id and executable path.
 */
package com.jetbrains.toolbox.interop

import okio.Path

interface Win32Processes {
  fun listProcesses(): List<Pair<Pid, Path>>
}
