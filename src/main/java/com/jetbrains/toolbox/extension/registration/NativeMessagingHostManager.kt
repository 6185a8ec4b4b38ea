/*
 * Keeps native messaging host registrations in step with the browserIntegration setting. A
 * coroutine started at construction watches settings and, on each change, registers or deregisters
 * every registrar.
 */
package com.jetbrains.toolbox.extension.registration

import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

internal class NativeMessagingHostManager(
  private val registrars: List<NativeMessagingHostRegistrar>,
  settingsManager: SettingsManager,
  coroutineScope: CoroutineScope,
) {

  init {
    coroutineScope.launch {
      // distinctUntilChanged drops repeated equal values, so registrars run once for the first
      // value and then only when the flag flips.
      settingsManager.settings.map { it.internal.browserIntegration }.distinctUntilChanged().collect { enabled ->
        if (enabled) {
          registrars.forEach {
            // Each registrar gets its own try, so one failure is logged and the others still run.
            try {
              it.register()
            } catch (e: Exception) {
              Logger.error(e, "Failed to register browser extension: ${it::class.simpleName}")
            }
          }
        } else {
          registrars.forEach {
            try {
              it.deregister()
            } catch (e: Exception) {
              Logger.error(e, "Failed to deregister browser extension: ${it::class.simpleName}")
            }
          }
        }
      }
    }
  }
}
