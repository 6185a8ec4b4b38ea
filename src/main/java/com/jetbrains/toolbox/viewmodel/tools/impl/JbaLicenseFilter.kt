/*
 * Predicate that keeps a license only when it is active and is a JBALicenseInfo; the subscriptions
 * combiner narrows license collections with it.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.tools.model.licensing.JBALicenseInfo
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo

object JbaLicenseFilter : (LicenseInfo) -> Boolean {
    override fun invoke(it: LicenseInfo): Boolean {
        return it.active && it is JBALicenseInfo
    }
}
