/*
 * Extracts a downloaded build into a fresh temporary directory named from the build id. The
 * package type decides whether the file is copied or handed to an archive extractor. On success
 * the caller gets Unpacked with that directory and now owns it. Cancellation gives a Cancel
 * request, and any other error gives InstallFailed after the partial output is removed.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.common.io.setExecutable
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.packageextractor.PackageExtractor
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.FailedUpdate.Reason
import java.util.concurrent.CancellationException
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class UnpackStateWorker(
    private val fileSystem: FileSystem,
    private val packageExtractors: List<PackageExtractor>,
    private val fileUtils: FileUtils,
) : ChannelStateWorker<ChannelState.Unpacking> {

    override val state get() = ChannelState.Unpacking::class
    override suspend fun handle(state: ChannelState.Unpacking): ChannelEvent {
        val build = state.build.build
        // Nothing exists yet to clean up if this fails, so the function returns straight away.
        val tmpDir = try {
            fileUtils.createTempDirectory(build.id.value)
        } catch (e: Exception) {
            Logger.error(e, "Failed to create temp directory")
            return ChannelEvent.InstallFailed(Reason.Failed.FailedToCreateTempDirectory(e.message))
        }

        return try {
            // Null for the Unknown type, or when no registered extractor accepts the type's
            // extension.
            val packageExtractor = findPackageExtractorFor(build.type, build.command)
            if (packageExtractor == null) {
                Logger.error("Cannot find an extractor for package type ${build.type}")
                // The return below leaves handle directly and skips the cleanup block at the end,
                // so the directory is deleted here.
                safeDelete(tmpDir)
                return ChannelEvent.InstallFailed(Reason.Failed.FailedToExtractPackage)
            }

            // Copy-type builds ignore stripDirectories.
            packageExtractor.extract(state.file, tmpDir, build.stripDirectories)
            // This returns from handle itself, so the cleanup block is never reached and the
            // extracted directory survives for the next state.
            return ChannelEvent.Unpacked(tmpDir)
        } catch (e: Exception) {
            // Coroutine cancellation exceptions are subtypes of this class, so a cancelled job
            // becomes a Cancel request here instead of being rethrown.
            if (e is CancellationException) {
                Logger.info("Unpacking to '$tmpDir' canceled")
                ChannelEvent.Request.Cancel
            } else {
                Logger.error(e, "Failed to extract package to '$tmpDir'")
                ChannelEvent.InstallFailed(Reason.Failed.FailedToExtractPackage)
            }
        }.also {
            // Runs only on events produced by the catch branches, because both returns inside the
            // try exit handle before this point.
            Logger.info("Removing partially extracted files from $tmpDir")
            safeDelete(tmpDir)
        }
    }

    private fun safeDelete(tmpDir: Path) {
        try {
            // Errors are logged rather than thrown, so a failed cleanup never replaces the event
            // being returned.
            fileSystem.deleteRecursively(tmpDir)
        } catch (e: Exception) {
            Logger.error(e, "Couldn't remove temp directory at '$tmpDir'")
        }
    }

    private fun findPackageExtractorFor(packageType: ApplicationPackageType, command: Path?): PackageExtractor? {
        // Run, Copy and AppImage return a copying extractor straight away. The other types map to
        // an extension: for example, TarGz gives "tar.gz", and the first extractor in list order
        // that lists it is used.
        val archiveExtension = when (packageType) {
            ApplicationPackageType.Run, ApplicationPackageType.Copy, ApplicationPackageType.AppImage -> {
                return copyPackageExtractor(command)
            }

            ApplicationPackageType.Dmg -> FileExtension("dmg")
            ApplicationPackageType.Zip -> FileExtension("zip")
            ApplicationPackageType.TarGz -> FileExtension("tar.gz")
            ApplicationPackageType.Nsis -> FileExtension("exe")
            ApplicationPackageType.ToolboxWpf -> FileExtension("toolbox_wpf")
            ApplicationPackageType.ElectronBuilderNsis -> FileExtension("nsiselectronbuilder")
            ApplicationPackageType.Unknown -> return null
        }

        return packageExtractors.firstOrNull { archiveExtension in it.supportedArchiveExtensions }
    }

    // Plain copy of the downloaded file, made executable
    private fun copyPackageExtractor(command: Path?) = object : PackageExtractor {
        override val supportedArchiveExtensions = emptySet<FileExtension>()
        override suspend fun extract(archive: Path, destinationDirectory: Path, stripDirectories: Int) {
            // The target is the command path if one is set, otherwise the archive's file name. For
            // example, /dl/tool.run with no command becomes <tmpDir>/tool.run.
            val resolvedPath = destinationDirectory.resolve(command ?: archive.name.toPath())
            fileSystem.copy(archive, resolvedPath)
            fileSystem.setExecutable(resolvedPath, true)
        }
    }
}
