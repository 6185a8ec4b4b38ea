/*
 * Collects the whole error-output flow of a dump-config process into a list.
 */
package com.jetbrains.toolbox.openssh

import kotlinx.coroutines.flow.toList

internal class DumpConfigErrorReader(
  private val dumpConfigProcess: OpenSshProcess
) {
  suspend fun read(): List<String> {
    return dumpConfigProcess.getErrorOutput().toList()
  }
}
