package com.jetbrains.toolbox.entry

import kotlin.system.exitProcess

/**
 * The program's start: the plugin API is part of this program, so its own class loader sees it.
 */
fun main(args: Array<String>) {
  if (ToolboxEntry.startToolboxMain(args, ToolboxEntry::class.java.classLoader) == null) exitProcess(1)
}
