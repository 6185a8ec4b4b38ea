package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.tools.model.InstalledTool

fun InstalledTool.getEnterpriseExtension(): EnterpriseToolExtension? = enterpriseExtension
