/*
 * Lets URLs be read and written through an Okio file system. Each connection fixes its target path
 * on creation: for "jar:" URLs the part after "!" names an entry inside the archive, and any other
 * URL becomes a local path. connect() then picks where that path lives, either the archive opened
 * as a zip file system or the handler's own file system, and both stream getters call it first.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.nio.file.Paths
import java.security.AllPermission
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import okio.buffer
import okio.openZip

/**
 * URL stream handler that serves resources from an Okio file system; "jar:" URLs are read from inside the zip archive.
 */
class OkioResourceHandler(val fs: FileSystem) : URLStreamHandler() {
  override fun openConnection(u: URL): URLConnection {
    return object : URLConnection(requireNotNull(u) { "url == null" }) {
      var fsToUse: FileSystem? = null
      // For jar:file:/a/b.zip!/x/y.txt, the text after the first "!" gives the entry path
      // /x/y.txt.
      var targetInsideFs: Path = u.protocol.let { proto ->
        when (proto) {
          "jar" -> u.path.substringAfter("!").toPath(false)
          else -> u.toURI().let { uri ->
            Paths.get(uri).toOkioPath()
          }
        }
      }

      override fun connect() {
        // Stream getters call connect() each time, so this guard opens the archive only once.
        if (connected) return
        val fs = when (u.protocol) {
          "jar" -> this@OkioResourceHandler.fs.openZip(u.toString()
                                .substringBefore("!")
                                .substringAfter("jar:")
                                .let {
                                  Paths.get(URI(it)).toOkioPath()
                                })
          else -> this@OkioResourceHandler.fs
        }
        fsToUse = fs
        connected = true
      }

      override fun getInputStream(): InputStream {
        connect()
        return fsToUse!!.source(targetInsideFs).buffer().inputStream()
      }

      override fun getOutputStream(): OutputStream {
        connect()
        return fsToUse!!.sink(targetInsideFs).buffer().outputStream()
      }

      override fun getContentLengthLong(): Long {
        // Before connect(), or for a missing target, this reports -1.
        return fsToUse?.metadataOrNull(targetInsideFs)?.size ?: -1
      }

      override fun getLastModified(): Long {
        return fsToUse?.metadataOrNull(targetInsideFs)?.lastModifiedAtMillis ?: 0
      }

      override fun getContentType(): String? {
        return guessContentTypeFromName(url.path)
      }

      override fun getPermission() = AllPermission()
    }
  }

}
