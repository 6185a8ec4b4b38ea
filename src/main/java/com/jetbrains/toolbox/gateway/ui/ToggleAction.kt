/*
 * Adds to an action description a mutable boolean flow holding its on/off state.
 */
package com.jetbrains.toolbox.gateway.ui

import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import kotlinx.coroutines.flow.MutableStateFlow

interface ToggleAction : ActionDescription {
  val state: MutableStateFlow<Boolean>
}
