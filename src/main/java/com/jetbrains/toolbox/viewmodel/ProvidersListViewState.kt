/*
 * Display data for one row in a providers list.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.platform.ui.images.Image

/**
 * icon is null when neither the provider nor its plugin has one.
 */
class ProvidersListViewState(val providerId: DevEnvironmentProviderId, val description: String, val icon: Image?, private val singleEnvironmentId: DevEnvironmentId?)
