package com.jetbrains.toolbox.gateway.ssh.presentation

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo

/**
 * The name an SSH environment gets when the user gave none: "user@host", with ":port" when the port is not
 * the default 22.
 */
fun SshConnectionInfo.defaultPresentableName(): String =
  "${if (userName != null) "$userName@" else ""}$host${if (port != 22 && port != 0) ":$port" else ""}"
