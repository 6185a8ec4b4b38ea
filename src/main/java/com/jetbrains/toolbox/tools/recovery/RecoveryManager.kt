package com.jetbrains.toolbox.tools.recovery

import okio.Path

/**
 * Looks up recorded installation state by target path.
 */
interface RecoveryManager {

    fun retain(paths: Collection<Path>): Set<Path>

    /**
     * Retrieves the current StateFile contents for provided file, if any.
     */
    fun getStateFile(path: Path): StateFile?

    companion object

}
