package com.intellij.station.comms.common.utils

import java.net.UnixDomainSocketAddress
import java.nio.file.Path

/**
 * Names and addresses shared by the Station server and the tools that talk to it.
 * The socket lives in XDG_RUNTIME_DIR when there is one (a link to it is kept in the temp directory,
 * where tools without that variable look), else in the temp directory.
 */
object StationConstants {
  val isLinux: Boolean = System.getProperty("os.name").lowercase().startsWith("linux")

  /** Header naming the connection id (the IdeHello's ideId) of the tool that makes a request. */
  const val ideIdHeader: String = "X-Station-Ide-Id"

  /** Header set on a failure answer to tell its cause. */
  const val stationFailureHeader: String = "X-Station-Failure"
  const val unknownEndpointValue: String = "unknown-endpoint"

  private const val socketName = "jb-station.sock"

  private val userSuffix: String get() = System.getProperty("user.name").filter { it.isLetterOrDigit() }

  private val tempAddress: UnixDomainSocketAddress
    get() = UnixDomainSocketAddress.of(Path.of(System.getProperty("java.io.tmpdir"), "jb-station-$userSuffix.sock"))

  private val runtimeDir: String? get() = System.getenv("XDG_RUNTIME_DIR")?.takeIf { isLinux && it.isNotBlank() }

  fun getStationAddress(): UnixDomainSocketAddress =
    runtimeDir?.let { UnixDomainSocketAddress.of(Path.of(it, socketName)) } ?: tempAddress

  fun getAdditionalLinkAddress(): UnixDomainSocketAddress? = if (runtimeDir != null) tempAddress else null
}
