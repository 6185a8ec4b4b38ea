/*
 * Wraps one Space account as a service instance, reading its id, organization name and URL from
 * the account once at construction. A filter matches the account's domain or full name, not the
 * displayed organization name.
 */
package com.jetbrains.toolbox.accounts.space

import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.valueMatches

class SpaceServiceInstance(
    private val account: SpaceAccount,
    override val parent: SpaceServiceGenerator,
) : ServiceInstance {
    override val id = account.id
    override val name = account.organizationName
    override val instanceUrl = account.instanceUrl
    private val logo = account.organizationLogo
    override fun matches(filter: String) =
        account.domain.valueMatches(filter) || account.fullName.valueMatches(filter)
}
