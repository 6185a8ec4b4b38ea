package com.jetbrains.toolbox.gateway.spaceport.ssh

import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.gateway.spaceport.SshConnectionParams

/** The command that opens an SSH session to the environment, as the server gives it; null when it gives none. */
internal fun sshConnectionString(params: SshConnectionParams, i18n: LocalizableStringFactory) =
    params.sshConnectionStringVal?.takeIf { it.isNotBlank() }?.let { i18n.pnotr(it) }

/** The ~/.ssh/config host entry of the environment; null when the server gives none. */
internal fun fullSSHDescription(params: SshConnectionParams, i18n: LocalizableStringFactory) =
    params.configFileHostEntryVal?.takeIf { it.isNotBlank() }?.let { i18n.pnotr(it) }
