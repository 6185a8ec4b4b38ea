/*
 * Keeps a concurrent map from root directory to scan depth, seeded with well-known install
 * locations at the default depth and then updated by a coroutine that adds each install location
 * emitted by settings. pathsToScan joins the map's entries with every provider's paths, without
 * removing paths that appear in more than one source.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.settings.SettingsManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import okio.Path
import okio.Path.Companion.toPath
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class LocalToolPathManagerImpl(
    private val pathProviders: List<LocalToolPathProvider>,
    settingsManager: SettingsManager,
    defaultLevels: Int = 1,
    wellKnownPaths: WellKnownPaths = StandardPaths,
    coroutineScope: CoroutineScope
) : LocalToolPathManager {
    /**
     * Concurrent because the settings coroutine writes here while callers read and change it.
     */
    private val paths = ConcurrentHashMap<Path, Int>()

    init {
        buildList {
            add(wellKnownPaths.userInstallPath)
            add(wellKnownPaths.systemInstallPath)
            addAll(wellKnownPaths.additionalSystemInstallPaths)
            add("/mnt/space/system/ide".toPath())
        }.forEach {
            paths[it] = defaultLevels
        }

        // UNDISPATCHED starts collecting on the constructing thread, so collection begins before
        // the constructor returns.
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            settingsManager.settings.collectLatest {
                it.install_location?.let { installLocation ->
                    addPathToScan(installLocation.toPath(), defaultLevels)
                }
            }
        }
    }

    override val pathsToScan: List<PathToScan> get() {
        return paths.map {
            PathToScan(it.key, it.value)
        } + pathProviders.flatMap { it.pathsToScan }
    }

    /**
     * For example, an existing depth of 3 with a request of 1 keeps 3, and a new path gets levels
     * because null becomes -1.
     */
    override fun addPathToScan(path: Path, levels: Int) {
        // Keep the deeper of the existing and the requested scan depth
        paths.compute(path) { _, oldLevels ->
            levels.coerceAtLeast(oldLevels ?: -1)
        }
    }

    /**
     * This can also drop a default path, and a later settings emission can add the install
     * location again.
     */
    override fun removePathToScan(path: Path) {
        paths.remove(path)
    }

}
