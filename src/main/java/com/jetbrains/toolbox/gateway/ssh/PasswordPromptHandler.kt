package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import org.tinylog.kotlin.Logger

/**
 * Abstracts handling remote server password requests
 */
class PasswordPromptHandler(
  private val passwordStore: SshPasswordStore,
  private val shouldAskForPassword: Boolean,
  private val userInput: UserInput,
) : PromptHandler {

  companion object {
    // matches "password:" prompts, capturing the optional user/host part in front of it
    private val PASSWORD_REGEX = """([a-zA-Z0-9\-_@.()]*)('s)?\s*[pP]assword:""".toRegex()
  }

  /**
   * Checks if passed string is a password request, if so it will generate answer for that request.
   * If a password is already stored for this prompt it will be reused,
   * otherwise it will ask for password.
   */
  override suspend fun onData(str: String, id: DevEnvironmentId): String? {
    val match = PASSWORD_REGEX.find(str) ?: return null
    if (!shouldAskForPassword) {
      Logger.warn("Environment $id shouldn't ask for password. Denying the request")
      // Empty, not null: the prompt is recognised as a password request but answered with no
      // password.
      return ""
    }

    // Group 1 is the text before "password:", e.g. "user@host" for "user@host's password:", and
    // may be empty; it keys the stored password with id.
    val userHost = match.groupValues[1]
    val existingPassword = passwordStore.getPassword(id, userHost)
    if (existingPassword != null) {
      return existingPassword
    }

    val password = userInput.ask(str)
    // Empty input is returned but never stored, so the next prompt asks again.
    if (!password.isNullOrEmpty()) {
      passwordStore.storePassword(id, userHost, password)
    }
    return password
  }

}
