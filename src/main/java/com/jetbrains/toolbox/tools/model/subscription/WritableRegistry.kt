package com.jetbrains.toolbox.tools.model.subscription

/**
 * A registry that its owner fills: register() adds a value and hands it back, so a declaration
 * both names the value and lists it in [all], in registration order.
 */
class WritableRegistry<T : Any> : Registry<T> {
    private val values = mutableListOf<T>()

    override val all: List<T> get() = values.toList()

    fun register(value: T): T = value.also { values += it }
}
