/*
 * Parses an XML stream into a DOM document with loading of external entities, external DTDs and
 * XInclude turned off. It returns null instead of throwing when reading or parsing fails.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.xml.sax.SAXException
import java.io.IOException
import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory

internal fun preparseXml(inputStream: InputStream): Document? {
  val documentFactory = DocumentBuilderFactory.newInstance()
  // Keep external entities and DTDs from being loaded
  documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
  documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
  documentFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
  documentFactory.isXIncludeAware = false
  // Entity references stay as reference nodes instead of being replaced by their text.
  documentFactory.isExpandEntityReferences = false
  val documentBuilder = documentFactory.newDocumentBuilder()
  // Each failure is logged as a warning and mapped to null, which parse turns into an empty list.
  return try {
    documentBuilder.parse(inputStream)
  }
  catch (e: IOException) {
    Logger.warn(e, "Failed to read the XML input stream")
    null
  }
  catch (e: SAXException) {
    Logger.warn(e, "Syntax error in XML content")
    null
  }
  catch (e: Exception) {
    Logger.warn(e, "Unexpected error while parsing XML")
    null
  }
}
