/*
 * Carries a prompt, an optional fingerprint and host, and a callback receiving a boolean answer.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

data class SshFingerprintConfirmationViewModel(val prompt: String, val fingerprint: String?, val host: String?, val answer: (Boolean) -> Unit) : DialogViewModel
