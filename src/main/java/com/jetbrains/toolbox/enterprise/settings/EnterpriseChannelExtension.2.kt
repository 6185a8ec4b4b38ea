package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.tools.model.Channel

/**
 * Yields the first EnterpriseChannelExtension among the extensions, or null if there is none.
 */
val Channel.enterprise: EnterpriseChannelExtension?
  get() = extensions.filterIsInstance<EnterpriseChannelExtension>().firstOrNull()
