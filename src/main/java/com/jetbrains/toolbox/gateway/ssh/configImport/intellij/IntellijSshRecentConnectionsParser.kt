/*
 * Turns an XML stream of recent-connection state into IntellijSshRecentConnections values. parse
 * hands the stream to preparseXml, and parseDocument then walks every LocalRecentConnectionState
 * element. parseProject reads each project and parseInstalledIde reads its nested IDE record. At
 * each level, optionsAsMap keys child elements by their name attribute, and getOptionValue reads
 * their value attribute. A record missing a required field is dropped instead of failing the whole
 * parse.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

import com.jetbrains.toolbox.common.extensions.NodeListExtensions.toIterable
import kotlinx.datetime.Instant
import org.w3c.dom.Document
import org.w3c.dom.Node
import java.io.InputStream

private const val RECENT_CONNECTION_ENTRY_KEY = "LocalRecentConnectionState"
private const val CONFIG_ID_OPTION_DISCRIMINATOR = "configId"
private const val NAME_ATTRIBUTE = "name"
private const val LIST_NAME = "list"
private const val VALUE_ATTRIBUTE_KEY = "value"
private const val PROJECTS_OPTION_DISCRIMINATOR = "projects"
private const val RECENT_PROJET_INSTALLED_IDE_NAME = "RecentProjectInstalledIde"

internal object IntellijSshRecentConnectionsParser {
  fun parse(inputStream: InputStream): List<IntellijSshRecentConnections> {
    // A null document, from unreadable or malformed XML, yields an empty list.
    preparseXml(inputStream)?.let { 
      return parseDocument(it)
    }
    return emptyList()
  }

  private fun parseDocument(document: Document): List<IntellijSshRecentConnections> {
    val nodeListByOptionName = document.getElementsByTagName(RECENT_CONNECTION_ENTRY_KEY)

    return nodeListByOptionName.toIterable().mapNotNull { innerNode ->
      val envValueMap = optionsAsMap(innerNode)
      // Parse configId
      val configId = envValueMap[CONFIG_ID_OPTION_DISCRIMINATOR]?.let(::getOptionValue)

      // Parse project list
      val projects = envValueMap[PROJECTS_OPTION_DISCRIMINATOR]
        ?.childNodes
        ?.toIterable()
        ?.find { it.nodeName == LIST_NAME }
        ?.childNodes
        ?.toIterable()
        ?.mapNotNull(::parseProject)

      // An entry whose project list holds no valid projects is kept with an empty list. Only a
      // missing configId, "projects" option or list child drops it.
      if (configId != null && projects != null) IntellijSshRecentConnections(configId, projects) else null
    }
  }

  /**
   * Whitespace text nodes between list entries also arrive here. They have no children, so their
   * map is empty and they come back null.
   */
  private fun parseProject(projectNode: Node): RecentProjectState? {
    val projectMap = optionsAsMap(projectNode)
    // The date value is epoch milliseconds, so "1500" becomes 1.5 seconds past the epoch. A
    // non-numeric value makes the whole project null.
    val timeStemp = projectMap["date"]?.let(::getOptionValue)?.toLongOrNull()
    val productCode = projectMap["productCode"]?.let(::getOptionValue)
    val projectPath = projectMap["projectPath"]?.let(::getOptionValue)
    val projectPathLink = projectMap["projectPathLink"]?.let(::getOptionValue)
    val latestUsedIde = projectMap["latestUsedIde"]
      ?.childNodes
      ?.toIterable()
      ?.find { it.nodeName == RECENT_PROJET_INSTALLED_IDE_NAME }
      ?.let(::parseInstalledIde)

    return if (timeStemp != null && projectPath != null && productCode != null && latestUsedIde != null) {
      RecentProjectState(projectPath = projectPath,
        projectPathLink = projectPathLink,
        productCode = productCode,
        latestUsedIde = latestUsedIde,
        date = Instant.fromEpochMilliseconds(timeStemp))
    }
    else {
      null
    }
  }

  private fun parseInstalledIde(installedIdeNode: Node): RecentProjectInstalledIde? {
    val map = optionsAsMap(installedIdeNode)
    val buildNumber = map["buildNumber"]?.let(::getOptionValue)
    val path = map["pathToIde"]?.let(::getOptionValue)
    val productCode = map["productCode"]?.let(::getOptionValue)
    return if (buildNumber != null && path != null && productCode != null) {
      RecentProjectInstalledIde(productCode, buildNumber, path)
    } else {
      null
    }
  }

  /**
   * Children without attributes, such as text nodes, or without a name are skipped. If two
   * children share a name, toMap keeps the later one.
   */
  private fun optionsAsMap(optionsAsMap: Node): Map<String, Node> = optionsAsMap.childNodes
    .toIterable()
    .mapNotNull { child -> child.attributes?.getNamedItem(NAME_ATTRIBUTE)?.nodeValue?.to(child) }
    .toMap()

  private fun getOptionValue(optionValue: Node): String? = optionValue.attributes?.getNamedItem(VALUE_ATTRIBUTE_KEY)?.nodeValue
}
