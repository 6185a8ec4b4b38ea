/*
 * Pairs a recovery State with the path of the file it belongs to.
 */
package com.jetbrains.toolbox.tools.recovery

import okio.Path

data class StateFile(val path: Path, val state: State)
