package com.jetbrains.toolbox.entry

import kotlin.system.exitProcess

/**
 * The program's start. A native launcher passes its own path as the first argument, and the
 * command-line handling skips that first positional argument (links come after it); this main
 * passes the running command the same way. The plugin API is part of this program, so its own
 * class loader sees it. A failed start exits with 1; otherwise the program keeps running.
 */
fun main(args: Array<String>) {
  val program = ProcessHandle.current().info().command().orElse("toolbox")
  if (ToolboxEntry.startToolboxMain(arrayOf(program) + args, ToolboxEntry::class.java.classLoader) == null) exitProcess(1)
}
