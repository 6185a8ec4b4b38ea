/*
 * Events from tool detection: scan start and finish markers, batches of changed tool instances,
 * and paths whose tools were removed.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import okio.Path

sealed interface DetectedToolUpdate {

    class Changed(val tools: List<DetectedToolInstance>) : DetectedToolUpdate

    class Removed(val paths: List<Path>) : DetectedToolUpdate

    data object ScanStarted : DetectedToolUpdate

    data object ScanFinished : DetectedToolUpdate
}
