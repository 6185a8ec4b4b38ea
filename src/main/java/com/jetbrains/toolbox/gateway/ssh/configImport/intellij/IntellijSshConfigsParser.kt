/*
 * Reads IntelliJ SSH configuration XML into IntellijSshConfig values. The stream is first
 * pre-parsed into a DOM document, and a null result yields an empty list. Every sshConfig element
 * anywhere in the document is then read from its attributes.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

import com.jetbrains.toolbox.common.extensions.NodeListExtensions
import org.w3c.dom.Document
import java.io.InputStream

object IntellijSshConfigsParser {
    fun parse(inputStream: InputStream): List<IntellijSshConfig> =
        preparseXml(inputStream)?.let { parseDocument(it) } ?: emptyList()

    private fun parseDocument(document: Document): List<IntellijSshConfig> =
        with(NodeListExtensions) { document.getElementsByTagName("sshConfig").toIterable() }.mapNotNull {
            val id = it.attributes.getNamedItem("id")?.nodeValue
            val customName = it.attributes.getNamedItem("customName")?.nodeValue
            val host = it.attributes.getNamedItem("host")?.nodeValue
            // A missing or non-numeric port becomes null, which causes the element to be skipped.
            val port = it.attributes.getNamedItem("port")?.nodeValue?.toIntOrNull()
            val username = it.attributes.getNamedItem("username")?.nodeValue
            val authType = it.attributes.getNamedItem("authType")?.nodeValue
            // A key path is kept unless authType is exactly PASSWORD, so a missing authType still
            // keeps it.
            val keyPath = if (authType != "PASSWORD") {
                it.attributes.getNamedItem("keyPath")?.nodeValue?.expandKeyPathMacro()
            } else {
                null
            }

            // id, host, port and username are required; customName and keyPath may be null.
            if (id != null && host != null && port != null && username != null) {
                IntellijSshConfig(id, customName, host, port, username, keyPath)
            } else {
                null
            }
        }

    /**
     * Replaces every literal $USER_HOME$ with the user.home property, e.g.
     * "$USER_HOME$/.ssh/id_rsa" becomes "/home/u/.ssh/id_rsa" when user.home is /home/u.
     */
    private fun String.expandKeyPathMacro() = replace("\$USER_HOME\$", System.getProperty("user.home"))
}
