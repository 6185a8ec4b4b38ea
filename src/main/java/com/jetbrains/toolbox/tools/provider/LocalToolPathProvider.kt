package com.jetbrains.toolbox.tools.provider

/**
 * Provider of root directories to be scanned for tools by [LocalToolProvider].
 */
interface LocalToolPathProvider {
    /**
     * Read anew on every LocalToolPathManagerImpl.getPathsToScan call and appended without
     * deduplication.
     */
    val pathsToScan: List<PathToScan>
}
