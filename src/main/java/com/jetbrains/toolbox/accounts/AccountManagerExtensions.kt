/*
 * Shortcuts that pick the one JetBrains or enterprise provider; single() throws when there is none
 * or more than one.
 */
@file:JvmName("AccountManagerKt")

package com.jetbrains.toolbox.accounts

val AccountManager.jba: JetBrainsAccountProvider
    get() = providers.filterIsInstance<JetBrainsAccountProvider>().single()

val AccountManager.enterprise: ToolboxEnterpriseAccountProvider
    get() = providers.filterIsInstance<ToolboxEnterpriseAccountProvider>().single()

/**
 * Gives Java callers a distinctly named method.
 */
@JvmName("enterpriseProvider")
fun AccountManager.getEnterprise(): ToolboxEnterpriseAccountProvider = enterprise

@JvmName("jbaProvider")
fun AccountManager.getJba(): JetBrainsAccountProvider = jba
