/*
 * Each route identifier type is read out as the one plain String it holds, under a single property
 * name, so the route parser can rebuild it.
 */
package com.jetbrains.toolbox.ui.navigation.route

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId

// The plain strings that route query parameters carry; the parser wraps them back.
internal val ChannelId.stringValue: String get() = value
/**
 * ApplicationType reads toString() and not a field, so its route text is whatever that type's
 * toString returns.
 */
internal val ApplicationType.stringValue: String get() = toString()
internal val BuildNumber.stringValue: String get() = value
internal val PluginId.stringValue: String get() = id
internal val DevEnvironmentProviderId.stringValue: String get() = id
internal val SubscriptionId.stringValue: String get() = value
