/*
 * Turns the offered subscriptions and the user's licenses into the subscription list to display,
 * looking only at active JBA licenses and choosing the result by their sales code.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.licensing.LicenseCollection
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import com.jetbrains.toolbox.tools.model.subscription.Subscription
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailableSubscriptions
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState

object AvailableSubscriptionsCombiner : (List<Subscription>, LicenseCollection<out LicenseInfo>) ->
DisplayedAvailableSubscriptions.Subscriptions {
    override fun invoke(subscriptions: List<Subscription>,
                        licenseCollection: LicenseCollection<out LicenseInfo>): DisplayedAvailableSubscriptions.Subscriptions {
        val jbaLicenses = licenseCollection.filter(JbaLicenseFilter)
        // This check runs first, so any active JBA license with AppSalesCode hides every offer,
        // even if a DulSalesCode license is also present.
        if (jbaLicenses.filter(salesCode = AppSalesCode).licenses.isNotEmpty()) {
            return DisplayedAvailableSubscriptions.Subscriptions.Empty
        }

        // With a DulSalesCode license only the APP subscription stays; for example, offers [APP,
        // X] become [APP].
        if (jbaLicenses.filter(salesCode = DulSalesCode).licenses.isNotEmpty()) {
            return DisplayedAvailableSubscriptions.Subscriptions(subscriptions
                .filter { it.id == SubscriptionId.registry.APP }
                .map { SubscriptionViewState.of(it) })
        } else {
            // Without either sales code every offered subscription is shown, in input order.
            return DisplayedAvailableSubscriptions.Subscriptions(
                subscriptions.map { SubscriptionViewState.of(it) }
            )
        }
    }
}
