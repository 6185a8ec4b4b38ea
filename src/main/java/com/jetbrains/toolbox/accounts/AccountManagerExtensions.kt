package com.jetbrains.toolbox.accounts

fun AccountManager.getEnterprise(): ToolboxEnterpriseAccountProvider = enterprise

fun AccountManager.getJba(): JetBrainsAccountProvider = jba
