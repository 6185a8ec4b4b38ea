package com.jetbrains.toolbox.gateway.deploy

import com.jetbrains.toolbox.common.io.isReadable
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.security.sha256
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger
import kotlin.text.toHexString

object DeployUtil {

  /**
   * Throws IllegalStateException unless the file ends up matching the given sha256.
   */
  suspend fun downloadFile(fileSystem: FileSystem, downloadManager: DownloadManager, url: String, sha256: String,
                           targetFile: Path) {
    // check if downloaded before
    if (checkSha256(fileSystem = fileSystem, file = targetFile, sha256 = sha256)) {
      Logger.info("File '$targetFile' was already downloaded from '$url', sha256 '$sha256'")
      return
    }

    // download
    val result: DownloadResult = withContext(downloadManager.createSession()) {
      downloadManager.fileDownloader.getFile(
        url = url,
        path = targetFile,
        size = -1L,
        progress = ActionProgress(0, notr(""))
      )
    }

    when (result) {
      DownloadResult.Cancelled -> {
        error("Download was cancelled: $url")
      }
      is DownloadResult.Downloaded -> {
        // A completed download still fails if its content does not match the expected checksum.
        if (!checkSha256(fileSystem = fileSystem, file = targetFile, sha256 = sha256)) {
          error("File '$targetFile' was downloaded from '$url', but has an incorrect sha256 checksum")
        }
      }
      is DownloadResult.Failed -> {
        error("Download of '$url' failed: ${result.error}")
      }
      is DownloadResult.NotConnected -> {
        error("Not connected to download '$url': ${result.error}")
      }
      // The file on disk failed the check above, so deleting it before retrying lets the next
      // request fetch it in full instead of being answered as unchanged.
      DownloadResult.NotModified -> {
        Logger.warn("Re-downloading file from '$url' since previous download does not match sha256 checksum: $targetFile")
        fileSystem.delete(targetFile)
        downloadFile(
          fileSystem = fileSystem,
          downloadManager = downloadManager,
          url = url,
          sha256 = sha256,
          targetFile = targetFile
        )
      }
    }
  }

  private fun checkSha256(fileSystem: FileSystem, file: Path, sha256: String): Boolean {
    return try {
      if (fileSystem.isReadable(file)) {
        val registryAgentHash = fileSystem.sha256(file).toHexString()
        // The expected hash is lowercased because toHexString yields lowercase hex, so either case
        // matches.
        registryAgentHash == sha256.lowercase()
      }
      else false
    }
    catch (t: Throwable) {
      Logger.warn(t, "Error checking sha256 of $file: ${t.message}")
      false
    }
  }

  const val deployResultPrefix: String = "~RESULT: "
}
