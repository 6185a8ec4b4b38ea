package com.jetbrains.toolbox.tools.model.subscription

/** The known subscription ids: All Products Pack and dotUltimate Pack. */
interface SubscriptionRegistry : Registry<SubscriptionId> {
    val APP: SubscriptionId
    val DUL: SubscriptionId
}
