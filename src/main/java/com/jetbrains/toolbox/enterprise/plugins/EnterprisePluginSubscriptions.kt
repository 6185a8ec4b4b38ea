/*
 * Wraps a list of plugin subscriptions; unlike each entry, it carries no serializable annotation.
 */
package com.jetbrains.toolbox.enterprise.plugins

data class EnterprisePluginSubscriptions(val pluginSubscriptions: List<EnterprisePluginSubscription>)
