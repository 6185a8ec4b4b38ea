/*
 * Keeps the latest environment hints in a state flow, replacing the list with a copy on each call.
 */
package com.jetbrains.toolbox.gateway.hints

import kotlinx.coroutines.flow.MutableStateFlow

class EnvironmentHintServiceImpl : EnvironmentHintService {
  val hintsState: MutableStateFlow<List<EnvironmentHint>> = MutableStateFlow(emptyList())

  override fun setEnvironmentHints(hints: List<EnvironmentHint>) {
    hintsState.value = hints.toList()
  }
}
