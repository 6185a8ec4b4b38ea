/*
 * Models each authentication outcome as a closed set of event subclasses, each of which carries
 * the provider that raised it.
 */
package com.jetbrains.toolbox.accounts

public sealed class AuthEvent(provider: AccountProvider<out Account>) {

    /**
     * Widens the out-projected provider to AccountProvider<Account>; erasure means this cast is
     * never checked at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    public val provider: AccountProvider<Account> = provider as AccountProvider<Account>

    public class LoggedIn(
      provider: AccountProvider<out Account>,
      public val account: Account,
      public val config: AuthConfiguration
    ) : AuthEvent(provider)

    public class LoggedOut(provider: AccountProvider<out Account>, public val account: Account) :
      AuthEvent(provider)

    public class Rejected(provider: AccountProvider<out Account>) : AuthEvent(provider)

    public class MalformedToken(provider: AccountProvider<out Account>) : AuthEvent(provider)
    /**
     * Unlike the other events, this one accepts only a JetBrainsAccountProvider with its active
     * JetBrainsAccount.
     */
    public class ExtraAccountsRemoved(
      provider: JetBrainsAccountProvider,
      public val activeAccount: JetBrainsAccount
    ) : AuthEvent(provider)
}
