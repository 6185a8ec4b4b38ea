/*
 * Groups template parameters, their observable nullable string values keyed by name, and required
 * names.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.coroutines.flow.MutableStateFlow

data class TemplateParametersState(
    val parameters: List<PersonalParameter>,
    val personalParametersValues: Map<String, MutableStateFlow<String?>>,
    val requiredParams: List<String>
)
