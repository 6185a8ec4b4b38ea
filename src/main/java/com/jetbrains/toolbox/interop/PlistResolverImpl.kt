package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.common.io.isExecutable
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import java.io.File
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Xml-based basic Plist parser
 * Tries to read plist file and resolve executable inside.
 *
 * @param fileSystem filesystem to be used
 */
class PlistResolverImpl(private val fileSystem: FileSystem) : PlistResolver {
    /**
     * Returns null for a missing bundle, a plist that can't be read, a missing or empty
     * CFBundleExecutable value, or a named binary that is absent or not executable.
     */
    override fun resolveExecutablePath(appDirectory: Path): Path? {
        if (!fileSystem.exists(appDirectory)) {
            return null
        }

        val document = openInfoPlist(appDirectory.toFile()) ?: return null

        val found = findKeys(document, setOf("CFBundleExecutable"))

        val exec = found["CFBundleExecutable"] ?: return null
        // A plist value follows its key as a sibling element. The search starts at the key element
        // itself, which is never a "string", so it lands on the next "string" sibling.
        val executableName = exec.nextSiblingElement("string")?.textContent

        if (executableName.isNullOrEmpty()) {
            return null
        }

        val execPath = appDirectory
            .resolve("Contents")
            .resolve("MacOS")
            .resolve(executableName)

        Logger.debug("Resolved bundle executable path $execPath")

        // The path is logged before this check, so a logged path can still produce a null result.
        return execPath.takeIf { fileSystem.exists(it) && fileSystem.isExecutable(it) }
    }

    private fun openInfoPlist(bundlePath: File): Document? {
        val plist = getInfoPlistPath(bundlePath)
        // Any parse failure, including a missing Info.plist, yields null instead of an exception.
        val doc = try {
            getDocBuilder().parse(plist)
        } catch (e: Exception) {
            return null
        }
        val tagName = doc.documentElement.tagName
        // A well-formed XML file whose root element is not plist is not treated as a property
        // list.
        if (tagName != "plist") {
            return null
        }
        return doc
    }

    private fun getInfoPlistPath(bundlePath: File): File {
        return bundlePath / "Contents/Info.plist"
    }

    /**
     * Find values for the given set of keys.
     *
     * @return Map entry for every found key. May be not all.
     */
    private fun findKeys(doc: Document, keysToFind: Set<String>): Map<String, Element> {
        val result = mutableMapOf<String, Element>()

        val dictElements = doc.documentElement.getElementsByTagName("dict")

        // getElementsByTagName searches all descendants, so nested dicts are scanned. Keys inside
        // them are also reached again through their enclosing dict.
        for (dictElementId in 0 until dictElements.length) {
            val keyElement = dictElements.item(dictElementId) as? Element ?: continue

            val keyElements = keyElement.getElementsByTagName("key")

            for (keyElementId in 0 until keyElements.length) {
                val keySubElement = keyElements.item(keyElementId) as? Element ?: continue

                val key = keySubElement.textContent

                // If the same key appears more than once, the last match in document order wins.
                if (key in keysToFind) {
                    result[key] = keySubElement
                }
            }
        }

        return result
    }

    private fun getDocBuilder(): DocumentBuilder {
        val factory = DocumentBuilderFactory.newInstance()
        factory.isNamespaceAware = true
        // With these features off, the parser neither loads the external DTD that a plist may
        // declare nor expands external entities.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        return factory.newDocumentBuilder()
    }

    /**
     * Finds the first element with the given tag name, starting from this element
     * and moving through its following siblings.
     *
     * @param name the tag name
     * @return the matching element or null if not found
     */
    private fun Element.nextSiblingElement(name: String): Element? {
        var elem: Node? = this
        while (elem != null) {
            if ((elem as? Element)?.tagName == name) {
                return elem
            }
            elem = elem.nextSibling
        }
        return null
    }
}
