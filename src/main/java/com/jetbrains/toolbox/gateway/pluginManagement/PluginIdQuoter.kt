/*
 * Wraps a plugin id's string form in double quotes, so abc becomes "abc".
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.PluginId

object PluginIdQuoter : (PluginId) -> CharSequence {

    override fun invoke(it: PluginId): CharSequence {
        return "\"$it\""
    }
}
