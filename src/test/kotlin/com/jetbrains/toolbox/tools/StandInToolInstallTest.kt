/*
 * Takes each package of the FeedStandIn feed through the steps of an install: download, size and
 * checksum check, extraction, then detection by LocalToolScannerImpl. Zip packages go through
 * StrippingExtractor over ZipExtractor, and every other package through UnixTarGzExtractor. A
 * second test calls stripDirectories alone on a tree built by hand.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.RawFeedV1Decoder
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.managers.verifyChecksums
import com.jetbrains.toolbox.packageextractor.StrippingExtractor
import com.jetbrains.toolbox.packageextractor.UnixTarGzExtractor
import com.jetbrains.toolbox.packageextractor.ZipExtractor
import com.jetbrains.toolbox.packageextractor.stripDirectories
import com.jetbrains.toolbox.shell.ShellEnvironmentImpl
import com.jetbrains.toolbox.standin.FeedStandIn
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.provider.LocalToolScannerImpl
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.URI
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull

/**
 * Each package the stand-in feed lists is fetched, its size and checksum checked, unpacked
 * with the feed's strip_directories, and the result is detected from its product-info.json and
 * build.txt as a hand-installed tool would be; a folder without them is not a tool.
 */
class StandInToolInstallTest {
    @Test
    fun `packages of the stand-in feed verify, unpack and are detected`(@TempDir dir: File) = runBlocking {
        val fs = FileSystem.SYSTEM
        val standIn = FeedStandIn().start()
        try {
            val feed = RawFeedV1Decoder().decode(URI(standIn.feedUrl).toURL().openStream()).result
            val shell = ShellEnvironmentImpl(os = OS.type, fileSystem = fs, coroutineScope = GlobalScope)
            val scanner = LocalToolScannerImpl(fs, "product-info.json".toPath(), "build.txt".toPath(), ".toolbox-ignore".toPath())
            for (item in feed.feedItems) {
                val pkg = item.`package`
                // The archive is named by the last path segment of the URL, so a URL ending in
                // /pkg.zip gives pkg.zip in the temp folder.
                val archive = dir.resolve(pkg.url.substringAfterLast('/')).toOkioPath()
                fs.write(archive) { write(URI(pkg.url).toURL().readBytes()) }
                // A truncated download fails here, before the checksum check runs.
                assertEquals(pkg.size, fs.metadata(archive).size)
                // verifyChecksums returns a ChannelEvent, and any event other than
                // VerificationSuccessful fails the assert.
                assertIs<ChannelEvent.VerificationSuccessful>(verifyChecksums(fs, archive, pkg.checksums))
                // Each item unpacks into a folder named after its application type, so two items
                // of one type would share it.
                val target = dir.resolve(item.applicationType.value).toOkioPath().also { fs.createDirectories(it) }
                // The extractor is chosen only by the .zip suffix of the URL; anything else is
                // treated as tar.gz.
                val extractor = if (pkg.url.endsWith(".zip")) StrippingExtractor(ZipExtractor(fs), fs) else UnixTarGzExtractor(shell, Processes)
                extractor.extract(archive, target, pkg.stripDirectories)
                // scanTool gives null when the folder is not detected, and error names the item's
                // type in the failure.
                val detected = scanner.scanTool(target) ?: error("${item.applicationType} not detected")
                assertEquals(item.build, detected.productInfo.buildNumber)
                // The feed's command path, resolved under the target, must still be executable
                // after extraction.
                assertEquals(target.resolve(pkg.command).toFile().canExecute(), true)
            }
            // dir holds only archives and one folder per type. The test expects null here: a
            // folder whose tools sit one level down is not a tool itself.
            assertNull(scanner.scanTool(dir.toOkioPath()))
        } finally {
            standIn.stop()
        }
    }

    /**
     * Stripping one level lifts the contents of ide-1.0 into target and removes ide-1.0. A loose
     * file at the top level must survive this unchanged.
     */
    @Test
    fun `a file beside the top folder stays in place when one level is stripped`(@TempDir dir: File) {
        val fs = FileSystem.SYSTEM
        val target = dir.toOkioPath()
        fs.createDirectories(target / "ide-1.0" / "bin")
        fs.write(target / "ide-1.0" / "bin" / "ide.sh") { writeUtf8("run") }
        fs.write(target / "README.txt") { writeUtf8("read me") }
        fs.stripDirectories(target, 1)
        // After the strip the only entries are README.txt and bin, which came up from ide-1.0.
        assertEquals(listOf("README.txt", "bin"), fs.list(target).map { it.name }.sorted())
        assertEquals("read me", fs.read(target / "README.txt") { readUtf8() })
    }
}
