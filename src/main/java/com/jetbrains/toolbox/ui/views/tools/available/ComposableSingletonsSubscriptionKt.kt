/*
 * Holds composable lambdas for the subscription views. Each is created once when the object loads
 * and kept in a field that only this object can reassign.
 */
package com.jetbrains.toolbox.ui.views.tools.available

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewState
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.geometry.unit

// Shared composable lambdas used by the subscription views.
object `ComposableSingletons$SubscriptionKt` {
    /**
     * Renders SubscriptionView for the given overview state. The cast exposes the Composer and Int
     * arguments that composable lambdas take.
     */
    internal var `lambda$-1172099769`: Function3<SubscriptionOverviewViewState, Composer, Int, Unit> =
        composableLambdaInstance(-1172099769, false, @Composable { it: SubscriptionOverviewViewState ->
            SubscriptionView(it)
        }) as Function3<SubscriptionOverviewViewState, Composer, Int, Unit>
        private set

    internal var `lambda$-106959234`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-106959234, false, @Composable {
            // Draws the external link image, sized 2.unit on each side.
            Icon(GenericImageKeys.externalLink, null, modifier = Modifier.size(2.unit))
        }) as Function2<Composer, Int, Unit>
        private set
}
