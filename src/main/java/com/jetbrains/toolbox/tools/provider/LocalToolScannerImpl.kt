/*
 * Walks directories for tool installations and streams each one found as a Changed update. scan
 * chains one depth-limited scanPath flow per root, in order; scanPath tests the directory via
 * scanTool and descends into child directories only when nothing matched, the path is not an
 * installation directory, and depth remains.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import okio.FileSystem
import okio.Path

class LocalToolScannerImpl(
    private val fileSystem: FileSystem,
    private val productInfoPath: Path,
    private val buildTxtPath: Path,
    private val ignoreMarkerPath: Path,
    private val isInstallationDirectory: (Path) -> Boolean = { false }
) : LocalToolScanner {

    override fun scan(pathsToScan: Collection<PathToScan>): Flow<DetectedToolUpdate> = flow {
        pathsToScan.forEach {
            emitAll(scanPath(it.path, it.levels))
        }
    }

    private fun scanPath(path: Path, levels: Int): Flow<DetectedToolUpdate.Changed> = flow {
        if (!fileSystem.exists(path)) return@flow
        // levels counts how many directory layers below path may still be visited; for example,
        // levels 1 checks path and its immediate subdirectories only.
        if (levels < 0) return@flow

        val detectedTool = scanTool(path)
        if (detectedTool != null) {
            emit(DetectedToolUpdate.Changed(listOf(detectedTool)))
            return@flow
        }

        if (isInstallationDirectory(path)) return@flow

        if (levels < 1) return@flow

        fileSystem.list(path).forEach { child ->
            val childMetadata = fileSystem.metadataOrNull(child)
            if (childMetadata != null && childMetadata.isDirectory) {
                emitAll(scanPath(child, levels - 1))
            }
        }
    }

    override fun scanTool(path: Path): DetectedToolInstance? {
        // An ignore marker inside the directory hides it even when product info exists.
        if (fileSystem.exists(path / ignoreMarkerPath)) return null
        val productInfoPathFull = path / productInfoPath
        var productInfo = readProductInfo(fileSystem, productInfoPathFull) ?: return null

        readBuildTxt(fileSystem, path / buildTxtPath)?.let {
            productInfo = productInfo.copy(
                productCode = it.first,
                buildNumber = it.second
            )
        }

        // The icon path is resolved against the folder holding the product info file, not against
        // path.
        val svgIconPath = productInfo.svgIconPath?.let { productInfoPathFull.parent?.div(it) }

        return DetectedToolInstance(path, productInfo, svgIconPath)
    }
}
