package com.jetbrains.toolbox.frontend

import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/**
 * Exposed as Flows, so clients receive each emitted settings or theme value.
 */
@Rpc
interface ToolboxFrontendCommonRpcs {
  val settingsFlow: Flow<SelfSettings>
  val darkThemeFlow: Flow<Boolean>
}
