/*
 * Decodes each file in a directory as a JSON preinstalled channel and maps the results by an id
 * built from the file name. The map is rebuilt on every access. A missing directory gives an empty
 * map, and files that fail to read or parse are logged and skipped.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.common.io.nameWithoutExtension
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.PreinstalledChannel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

internal class PreinstalledChannelFileHelperImpl(
  private val preinstalledChannelDirectory: Path,
  private val fileSystem: FileSystem
  ) : PreinstalledChannelFileHelper {

  private val parser = Json {
    ignoreUnknownKeys = true
    encodeDefaults = false
    coerceInputValues = true
    explicitNulls = false
    isLenient = true
    prettyPrint = true
  }

  private val channelPrefix = "preinstalled-"

  override val all: Map<ChannelId, PreinstalledChannel> get() {
    val channelFiles = fileSystem.listOrNull(preinstalledChannelDirectory)
      ?: run {
        Logger.debug("Preinstalled channel directory is absent, expected at: $preinstalledChannelDirectory")
        return emptyMap()
      }

    return channelFiles.mapNotNull { channelPath ->
      readChannel(channelPath)?.let { channel ->
        channelPathToId(channelPath) to channel
      }
    }.toMap()
  }

  /**
   * Example: foo.json becomes preinstalled-foo; if two files share a base name, toMap keeps the
   * later one.
   */
  private fun channelPathToId(
    channelPath: Path
  ) = ChannelId(channelPrefix + channelPath.nameWithoutExtension)

  /**
   * Catching every exception keeps one bad file from failing the whole listing.
   */
  private fun readChannel(path: Path): PreinstalledChannel? {
    return try {
      fileSystem.source(path).buffer().use { source ->
        parser.decodeFromBufferedSource(PreinstalledChannel.serializer(), source)
      }
    } catch (e: Exception) {
      Logger.error(e, "Couldn't parse $path")
      null
    }
  }
}
