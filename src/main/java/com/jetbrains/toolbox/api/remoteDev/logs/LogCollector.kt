package com.jetbrains.toolbox.api.remoteDev.logs

import java.nio.file.Path

/** Collects the application's and an environment's logs into an archive and gives its path (null when none was made). */
interface LogCollector {
    suspend fun collect(environmentId: String): Path?
}
