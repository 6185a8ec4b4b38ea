/*
 * Wraps a subscription name as an inline, serializable id, which serializes as its plain string,
 * and publishes the known ids.
 */
package com.jetbrains.toolbox.tools.model.subscription

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
value class SubscriptionId(val value: String) {
    companion object {
        val registry: SubscriptionRegistry = object : SubscriptionRegistry {
            private val registry = WritableRegistry<SubscriptionId>()

            // APP and DUL hold whatever register returns.
            override val APP = registry.register(SubscriptionId("All Products Pack"))
            override val DUL = registry.register(SubscriptionId("dotUltimate Pack"))
            // A getter, so each read goes through to the private registry.
            override val all: List<SubscriptionId> get() = registry.all
        }
    }
}
