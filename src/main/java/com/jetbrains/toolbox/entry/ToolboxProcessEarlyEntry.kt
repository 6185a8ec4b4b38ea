package com.jetbrains.toolbox.entry

import kotlin.system.exitProcess

/**
 * The separate UI process's main class (started by [FrontendLauncher]): it notes when the process
 * started, so that the first shown window can report how long it took, and runs [ToolboxFrontendEntry].
 */
object ToolboxProcessEarlyEntry {
  val earliestTimestamp: Long = System.nanoTime()

  @Volatile
  var startupTimeReported: Boolean = false

  @JvmStatic
  fun main(args: Array<String>) {
    if (ToolboxFrontendEntry.startToolboxMain(args, ToolboxProcessEarlyEntry::class.java.classLoader) == null) exitProcess(1)
  }
}
