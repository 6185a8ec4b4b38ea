/*
 * Runs local tool scans and publishes their results as a stream of updates to collectors. A full
 * scan emits a start marker, relays every update from the scanner's flow while logging it, then
 * emits a finish marker even on failure. Full scans and single-path scans share one mutex, so they
 * never run at the same time. A full scan may instead return at once when another already holds
 * the lock.
 */
package com.jetbrains.toolbox.tools.provider

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okio.Path
import org.tinylog.kotlin.Logger

class LocalToolProviderImpl(
    private val localToolScanner: LocalToolScanner,
    private val localToolPathManager: LocalToolPathManager
) : LocalToolProvider {

    /**
     * With no replay or buffer, emit suspends until every current collector takes the update, and
     * updates sent while nobody collects are dropped.
     */
    private val _update = MutableSharedFlow<DetectedToolUpdate>()
    override val update: SharedFlow<DetectedToolUpdate> = _update.asSharedFlow()

    private val completeScanLock = Mutex()
    override suspend fun initiateCompleteScan(skipIfAlreadyRunning: Boolean) {
        if (skipIfAlreadyRunning) {
            // A busy lock makes the call return before the try block, so nothing is emitted, not
            // even ScanStarted, and the lock held by the other scan is not unlocked here.
            if (!completeScanLock.tryLock()) return
        } else {
            completeScanLock.lock()
        }
        try {
            _update.emit(DetectedToolUpdate.ScanStarted)

            val pathsToScan = localToolPathManager.pathsToScan
            pathsToScan.forEach {
                Logger.debug("+++ Scanning ${it.path} with ${it.levels} levels +++")
            }
            // emitAll suspends until the scanner's flow completes, so the lock stays held for the
            // whole scan.
            _update.emitAll(localToolScanner.scan(pathsToScan).onEach {
                writeToLog(it)
            })

        } finally {
            // ScanFinished is emitted even when the scan failed or was cancelled, and the lock is
            // released whatever happens to that emit.
            try {
                withContext(NonCancellable) { _update.emit(DetectedToolUpdate.ScanFinished) }
            } finally {
                completeScanLock.unlock()
            }
        }
    }

    override suspend fun initiateToolScan(path: Path) {
        // Waits for any running full scan, so a single-tool result never lands between that scan's
        // start and finish markers.
        completeScanLock.withLock {
            val detectedTool = localToolScanner.scanTool(path)
            if (detectedTool == null) {
                Logger.warn("Failed to detect tool under $path")
            } else {
                Logger.debug("=== Local Tool discovered ===")
                Logger.debug(detectedTool)
                _update.emit(DetectedToolUpdate.Changed(listOf(detectedTool)))
                Logger.debug("=============================")
            }
        }
    }

    private fun writeToLog(it: DetectedToolUpdate) {
        when (it) {
            is DetectedToolUpdate.Changed -> {
                Logger.debug("=== Changed Tools ===")
                it.tools.forEach { tool -> Logger.debug(tool) }
                Logger.debug("=====================")
            }
            is DetectedToolUpdate.Removed -> {
                Logger.debug("=== Removed Tools ===")
                it.paths.forEach { path -> Logger.debug(path) }
                Logger.debug("=====================")
            }
            is DetectedToolUpdate.ScanFinished -> Logger.debug("=== Scan finished ===")
            is DetectedToolUpdate.ScanStarted -> Logger.debug("=== Scan started ===")
        }
    }
}
