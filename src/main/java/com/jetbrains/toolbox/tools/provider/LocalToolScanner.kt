/*
 * Declares scanning paths into a flow of updates, and one path into a tool or null.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import kotlinx.coroutines.flow.Flow
import okio.Path

interface LocalToolScanner {

    fun scan(paths: Collection<PathToScan>): Flow<DetectedToolUpdate>
    fun scanTool(path: Path): DetectedToolInstance?
}
