/*
 * Account provider for Space accounts that adds a login step started for a given host.
 */
package com.jetbrains.toolbox.accounts.space

import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.SpaceAccount

interface SpaceAccountProvider : AccountProvider<SpaceAccount> {
  fun initiateLogin(host: String): String
}
