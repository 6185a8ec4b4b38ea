/*
 * Gives an account manager's Space provider, throwing unless exactly one is registered.
 */
@file:JvmName("PatronusInitializerKt")

package com.jetbrains.toolbox.patronus

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.space.SpaceAccountProvider

val AccountManager.space: SpaceAccountProvider
    get() = providers.filterIsInstance<SpaceAccountProvider>().single()
