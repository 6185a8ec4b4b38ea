package com.jetbrains.toolbox.entry

import kotlin.system.exitProcess

/**
 * The program's start. A native launcher passes its own path as the first argument, and the
 * command-line handling skips that first positional argument (links come after it); this main
 * passes the running command the same way. The plugin API is part of this program, so its own
 * class loader sees it. A failed start exits with 1. The main instance runs on daemon threads (no
 * window is up with `--minimize`), so the process waits here until an exit (Quit) ends it.
 */
fun main(args: Array<String>) {
  val program = ProcessHandle.current().info().command().orElse("toolbox")
  val shouldExit = ToolboxEntry.startToolboxMain(arrayOf(program) + args, ToolboxEntry::class.java.classLoader) ?: exitProcess(1)
  if (!shouldExit) Thread.currentThread().join()
}
