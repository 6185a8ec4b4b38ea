/*
 * Reads a plugin's version from the META-INF/plugin.xml inside the jars in its lib directory. Jars
 * are checked in listing order, and the first one that has plugin.xml decides the result. Its
 * first version element becomes a BuildNumber, while a missing element, a parse failure or no such
 * jar all give null.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.BuildNumber
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger
import java.util.jar.JarFile
import javax.xml.parsers.DocumentBuilderFactory

class IntellijPluginVersionDetectorImpl(private val fileSystem: FileSystem) : IntellijPluginVersionDetector {
    override fun detectPluginVersion(path: Path): BuildNumber? {
        val pluginFilesDirectory = path.resolve("lib")
        val pluginFiles = fileSystem.listOrNull(pluginFilesDirectory)

        // A missing or empty lib directory is logged as an error and gives null.
        if (pluginFiles.isNullOrEmpty()) {
            Logger.error("Couldn't retrieve plugin version for $path. Plugin's directory $pluginFilesDirectory doesn't contain any files")
            return null
        }

        for (plugin in pluginFiles) {
            if (plugin.name.endsWith(".jar")) {
                var pluginJarFile: JarFile? = null
                try {
                    // The second argument turns off jar signature verification, since only one
                    // entry is read.
                    pluginJarFile = JarFile(plugin.toFile(), false)
                    // Jars without plugin.xml are skipped, and the finally block still closes
                    // them.
                    val entry = pluginJarFile.getEntry("META-INF/plugin.xml") ?: continue
                    val docFactory = DocumentBuilderFactory.newInstance()
                    // plugin.xml comes from a third-party jar: never resolve external entities
                    docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                    docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                    docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
                    docFactory.isXIncludeAware = false
                    docFactory.isExpandEntityReferences = false
                    val docBuilder = docFactory.newDocumentBuilder()
                    val document = pluginJarFile.getInputStream(entry).use { docBuilder.parse(it) }

                    // getElementsByTagName searches the whole document, so the first version
                    // element in document order is used. item(0) is null when there is none, which
                    // gives a null result.
                    val version = document.getElementsByTagName("version")
                        .item(0)
                        ?.textContent

                    return version?.let { BuildNumber(it) }
                } catch (t: Throwable) {
                    Logger.error("Couldn't parse `META-INF/plugin.xml` from $plugin")
                    Logger.error(t)
                    return null
                } finally {
                    pluginJarFile?.close()
                }
            }
        }

        return null
    }
}
