package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.tools.model.Channel

fun Channel.getEnterprise(): EnterpriseChannelExtension? = enterprise
