/*
 * Outcome of one stream read: nothing available, or new bytes arrived.
 */
package com.jetbrains.toolbox.interop.processes

enum class ReadResult {
  NOT_AVAILABLE,
  NEW_DATA_ARRIVED
}
