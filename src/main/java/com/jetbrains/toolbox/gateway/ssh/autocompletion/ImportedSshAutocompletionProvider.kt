/*
 * Turns each imported SSH config into an autocompletion entry keyed by the connection's default
 * presentable name. Each entry's create callback registers that config's recent IDE paths under
 * the key of the newly created environment.
 */
package com.jetbrains.toolbox.gateway.ssh.autocompletion

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigs
import com.jetbrains.toolbox.gateway.ssh.hints.IdePathsService
import com.jetbrains.toolbox.gateway.ssh.presentation.defaultPresentableName
import com.jetbrains.toolbox.i18n.trl

class ImportedSshAutocompletionProvider(private val configs: ImportedSshConfigs, private val idePathsService: IdePathsService) :
  SshAutocompletionProvider {

  override val name: LocalizableString = trl("From {{configs}}", "configs" to configs.source())

  /**
   * Entries are read-only here: canDelete reports false and delete ignores any key.
   */
  override fun canDelete(): Boolean = false

  override fun delete(key: String) {
    // Not supported
  }

  /**
   * associateBy keeps the last config when two share a presentable name, so such duplicates
   * collapse into one entry.
   */
  override fun getAutocompletions(): Map<String, AutocompletionData> = configs.configs().associateBy(
    { c -> c.sshConnectionInfo().defaultPresentableName() },
    { c ->
      val onCreate: (String) -> Unit = { key ->
        val idePaths = c.recentProjects().mapNotNull { p -> p.idePath }
        idePathsService.registerIdePaths(key, idePaths)
      }
      AutocompletionData(c.sshConnectionInfo(), onCreate)
    }
  )
}
