package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.gateway.DevEnvironmentId

/**
 * Abstracts handling key passphrase requests
 */
class PassphrasePromptHandler(private val userInput: UserInput) : PromptHandler {

  companion object {
    private val PASSPHRASE_REGEX = "passphrase".toRegex()
  }

  /**
   * Asks user for the passphrase if request is about passphrase, otherwise returns null.
   * Unlike PasswordPromptHandler it doesn't keep user's passphrase input for later use.
   */
  override suspend fun onData(str: String, id: DevEnvironmentId): String? {
    // Case-sensitive substring match: any prompt containing "passphrase" is answered, while
    // "Passphrase" with a capital P yields null.
    return if (PASSPHRASE_REGEX.containsMatchIn(str)) {
      userInput.ask(str)
    } else {
      null
    }
  }

}
