/*
 * Applies one manifest file path to each strategy in list order, for both registration and
 * deregistration.
 */
package com.jetbrains.toolbox.extension.registration

import com.jetbrains.toolbox.extension.registration.strategy.RegistrationStrategy
import okio.Path

internal class NativeMessagingHostRegistrarImpl(
  private val manifestFile: Path,
  private val strategies: List<RegistrationStrategy>,
) : NativeMessagingHostRegistrar {
  override fun register() {
    // A throwing strategy ends the loop: later strategies are skipped and the exception reaches
    // the caller.
    strategies.forEach {
      it.onRegister(manifestFile)
    }
  }

  override fun deregister() {
    strategies.forEach {
      it.onDeregister(manifestFile)
    }
  }
}
