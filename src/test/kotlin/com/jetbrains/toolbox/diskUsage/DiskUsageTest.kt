/*
 * Checks that DiskUsageManagerImpl measures a leftover IDE directory and deletes it on request.
 * One directory holding a 1000-byte file is reported for a single LeftoverTool by a provider that
 * checks the file system on every read, so after cleanup it reports nothing. update must run first
 * to fill state, then cleanUpLeftoverDirectories removes the directory, and state is checked after
 * each call.
 */
package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.lang.reflect.Proxy
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Leftover IDE directories are measured, shown by tool, and cleaned. */
class DiskUsageTest {
    @Test
    fun `leftover directories are measured and cleaned`(@TempDir dir: File) = runBlocking {
        val scope = CoroutineScope(Dispatchers.Default)
        // One file of 1000 "x" characters, which is 1000 bytes in UTF-8, sets the lower bound for
        // the measured size.
        val leftover = dir.resolve("DemoIDE2025.3").apply { mkdirs(); resolve("options.xml").writeText("x".repeat(1000)) }.toOkioPath()
        val tool = LeftoverTool(ApplicationType("demo-ide"), "Demo IDE", "2025.3")
        val provider = object : LeftoverIDEDirectoryProvider {
            // The getter checks existence on every read, so once the directory is deleted the
            // provider returns an empty map.
            override val leftoverIDEDirectoryPaths: Map<LeftoverTool, Set<Path>> get() = if (FileSystem.SYSTEM.exists(leftover)) mapOf(tool to setOf(leftover)) else emptyMap()
        }
        val downloads = dir.resolve("downloads").apply { mkdirs() }.toOkioPath()
        // Only getDownloadDirectory, the JVM getter of the downloadDirectory property, is answered
        // with a real path; every other call returns null.
        val downloadManager = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DownloadManager::class.java)) { _, m, _ -> if (m.name == "getDownloadDirectory") downloads else null } as DownloadManager
        // Likewise only getModel is answered, with an empty model, so no installed tool is known
        // to the manager.
        val toolManager = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ToolManager::class.java)) { _, m, _ -> if (m.name == "getModel") MutableStateFlow(emptyMap<Any, Any>()) else null } as ToolManager
        val cache = object : CacheManager<DiskUsage> {
            override val cache = MutableStateFlow(DiskUsage())
            override fun reset() { cache.value = DiskUsage() }
        }
        try {
            val manager = DiskUsageManagerImpl(FileSystem.SYSTEM, downloadManager, provider, toolManager, cache, scope)
            manager.update(false)
            // The check uses >= so that it holds whatever the manager counts beyond the file's own
            // 1000 bytes.
            assertTrue(manager.state.value.leftoverIDEDirectories.getValue(tool).single().size.bytes >= 1000L)
            manager.cleanUpLeftoverDirectories(tool)
            assertFalse(FileSystem.SYSTEM.exists(leftover))
            // Once its directory is gone, the tool must no longer appear in the state.
            assertTrue(manager.state.value.leftoverIDEDirectories.isEmpty())
        } finally {
            scope.cancel()
        }
    }
}
