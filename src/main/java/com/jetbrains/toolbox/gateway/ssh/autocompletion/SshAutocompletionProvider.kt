/*
 * Defines what an autocompletion source offers: a display name, entries keyed by name, and
 * deletion.
 */
package com.jetbrains.toolbox.gateway.ssh.autocompletion

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigProvider
import com.jetbrains.toolbox.gateway.ssh.hints.IdePathsService

interface SshAutocompletionProvider {
    val name: LocalizableString
    fun getAutocompletions(): Map<String, AutocompletionData>
    fun canDelete(): Boolean
    fun delete(key: String)
}

/**
 * Builds one provider per imported config set, in the same order; no sets gives an empty list.
 */
fun ImportedSshConfigProvider.toAutocompletionProviders(idePathsService: IdePathsService): List<SshAutocompletionProvider> =
  this.importedSshConfigs.map { ImportedSshAutocompletionProvider(it, idePathsService) }
