/*
 * Builds a child-first class loader that reads classes, resources and native libraries from
 * `file:` classpath entries through an Okio FileSystem. urlClassLoader turns each `file:` URL into
 * a canonical Root once. Every lookup then walks those roots in classpath order through
 * resourceExists, readResource and resourceUrl. Roots ending in .jar or .zip are opened as zip
 * archives on each call, and all other roots are read as directories. Resource URLs carry an
 * OkioResourceHandler bound to the same fs.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.createTempDirectory
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import okio.buffer
import okio.openZip
import java.net.URL
import java.net.URLClassLoader
import java.nio.file.Paths
import java.security.CodeSource
import java.security.cert.Certificate
import java.util.Collections
import java.util.Enumeration
import java.util.LinkedHashSet

/**
 * One canonicalized classpath entry, with the URL it came from; isJar is decided only by the
 * file-name suffix.
 */
private data class Root(val url: URL, val path: Path, val isJar: Boolean)

/**
 * A [URLClassLoader] replacement that reads classes, resources and native libraries of the `file:` classpath
 * entries (directories, .jar and .zip archives) through an Okio [FileSystem].
 * Classes are looked up in the classpath before the parent class loader is asked.
 */
fun urlClassLoader(
  classpath: Array<URL>,
  parentClassLoader: ClassLoader,
  fs: FileSystem,
): URLClassLoader {
  /**
   * Only `file:` URLs become roots, and the roots list is built once, so the overrides below never
   * search anything else.
   */
  val roots =
    classpath.mapNotNull { url ->
      if (url.protocol != "file") return@mapNotNull null

      val path = fs.canonicalize(Paths.get(url.toURI()).toOkioPath())
      Root(
        url = url,
        path = path,
        isJar = path.name.endsWith(".jar") || path.name.endsWith(".zip"),
      )
    }

  return object : URLClassLoader(classpath, parentClassLoader) {
    override fun addURL(url: URL?) {
      // A URL equal to one already listed is ignored, so repeated adds leave one entry.
      val isToAdd = urLs.find { it == url } == null
      if (isToAdd) {
        super.addURL(url)
      }
    }

    override fun findResource(name: String): URL? =
      roots.firstOrNull { resourceExists(it, fs, name) }?.let { resourceUrl(it, fs, name) }

    override fun findResources(name: String): Enumeration<URL> =
      Collections.enumeration(
        roots
          .filter { resourceExists(it, fs, name) }
          .map { resourceUrl(it, fs, name) },
      )

    /**
     * This loader's own roots win over the parent for the same name.
     */
    override fun getResource(name: String): URL? = findResource(name) ?: parent.getResource(name)

    override fun getResources(name: String): Enumeration<URL> {
      // A LinkedHashSet keeps this loader's URLs first and drops any URL the parent returns again.
      val all = LinkedHashSet<URL>()

      all += findResources(name).iterator().asSequence()

      parent.getResources(name)?.let { item -> while (item.hasMoreElements()) all += item.nextElement() }

      return Collections.enumeration(all)
    }

    override fun findLibrary(libname: String?): String? {
      if (libname == null) return null

      val mappedLibraryName = System.mapLibraryName(libname)
      val nativeResourcePath = "native/$mappedLibraryName"
      // For libname "foo" on Linux the mapped name is "libfoo.so", so each root is searched for
      // "native/libfoo.so"; with no hit the lookup falls back to super.
      val hit = roots.firstOrNull { resourceExists(it, fs, nativeResourcePath) } ?: return super.findLibrary(libname)

      return if (hit.isJar) {
        // A library inside an archive is copied into a new temp directory under pluginDataPath on
        // every call. The `!!` below relies on resourceExists having just found the entry.
        val outDir = fs.createTempDirectory(StandardPaths.pluginDataPath, "tbx-native-$libname")
        val outFile = outDir.resolve(mappedLibraryName)

        fs.sink(outFile, false).buffer().use { it.write(readResource(hit, fs, nativeResourcePath)!!) }

        fs.canonicalize(outFile).toFile().absolutePath
      } else {
        fs.canonicalize(hit.path.resolve(nativeResourcePath)).toFile().absolutePath
      }
    }

    override fun findClass(name: String): Class<*> {
      // For example, "com.a.B" becomes "com/a/B.class"; the first root holding it supplies the
      // bytes, and if none does, ClassNotFoundException is thrown.
      val resource = name.replace('.', '/') + ".class"
      val (root, bytes) =
        roots.firstNotNullOfOrNull { r -> readResource(r, fs, resource)?.let { r to it } }
          ?: throw ClassNotFoundException(name)
      // The code source is the classpath entry the bytes were just read from.
      val source = CodeSource(root.url, null as Array<Certificate>?)
      return defineClass(name, bytes, 0, bytes.size, source)
    }

    override fun loadClass(name: String, resolve: Boolean): Class<*> {
      // The per-name lock keeps two threads from defining the same class; order is already-loaded,
      // own roots, then super, which asks the parent.
      synchronized(getClassLoadingLock(name)) {
        var c = findLoadedClass(name)

        if (c == null) {
          c = try {
            findClass(name)
          } catch (_: ClassNotFoundException) {
            null
          }
        }

        if (c == null) c = super.loadClass(name, resolve)
        if (resolve) resolveClass(c)
        return c!!
      }
    }
  }
}

private fun resourceExists(root: Root, fs: FileSystem, resource: String): Boolean =
  when {
    // Only regular files count, so a directory with the resource's name is not a hit.
    !root.isJar -> fs.metadataOrNull(root.path.resolve(resource))?.isRegularFile == true

    else ->
      runCatching {
        // The archive is reopened on each check; any failure, such as a missing or unreadable
        // archive, counts as absent.
        val zip = fs.openZip(root.path)
        val entry = resource.toPath()

        zip.metadataOrNull(entry)?.isRegularFile == true
      }.getOrDefault(false)
  }

private fun readResource(root: Root, fs: FileSystem, resource: String): ByteArray? =
  when {
    !root.isJar -> {
      val file = root.path.resolve(resource)

      if (fs.metadataOrNull(file)?.isRegularFile == true) {
        fs.source(file).buffer().use { it.readByteArray() }
      } else {
        null
      }
    }

    else ->
      runCatching {
        // Any failure yields null, so findClass and findLibrary move on or fall back rather than
        // throw.
        val zip = fs.openZip(root.path)
        val entry = resource.toPath()

        if (zip.metadataOrNull(entry)?.isRegularFile == true) {
          zip.source(entry).buffer().use { it.readByteArray() }
        } else {
          null
        }
      }.getOrNull()
  }

private fun resourceUrl(root: Root, fs: FileSystem, resource: String): URL =
  when {
    // This gives a `jar:` URL with the root's own URL and a `!/` separator, e.g.
    // jar:file:/p/a.jar!/x/y.txt.
    root.isJar -> URL(
      /* context = */ null,
      /* spec = */ "jar:${root.url.toExternalForm()}!/$resource",
      /* handler = */ OkioResourceHandler(fs),
    )

    else ->
      URL(
        /* context = */ null,
        /* spec = */ root.path.resolve(resource).toFile().toURI().toString(),
        /* handler = */ OkioResourceHandler(fs),
      )
  }
