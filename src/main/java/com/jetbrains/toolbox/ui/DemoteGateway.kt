package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.gateway.DevEnvironmentManager

/** Leaves the internal gateway mode: every provider is removed, and so closed, before the exit. */
internal fun DevEnvironmentManager.demoteGateway() = providers.value.forEach(::removeProvider)
