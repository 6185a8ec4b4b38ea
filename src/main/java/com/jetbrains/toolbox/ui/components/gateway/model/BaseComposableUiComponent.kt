/*
 * Gives every Compose UI component a visibility flow that starts visible and a modifiers flow that
 * starts empty.
 */
package com.jetbrains.toolbox.ui.components.gateway.model

import com.jetbrains.toolbox.api.ui.components.FieldModifier
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal abstract class BaseComposableUiComponent : ComposableUiComponent {

    /**
     * Kept private and exposed only as read-only StateFlow views, so no other class can change
     * these values.
     */
    private val visibilityFlow = MutableStateFlow(true)
    private val modifiersFlow = MutableStateFlow<List<FieldModifier>>(emptyList())

    override val visibility: StateFlow<Boolean>
        get() = visibilityFlow

    override val modifiers: StateFlow<List<FieldModifier>> get() = modifiersFlow
}
