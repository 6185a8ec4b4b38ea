/*
 * Finds an installed tool's enterprise extension, exposed to Java under a fixed file class name.
 */
@file:JvmName("EnterpriseToolExtensionKt")

package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.tools.model.InstalledTool

/**
 * The first match wins, and the result is null when there is none.
 */
val InstalledTool.enterpriseExtension: EnterpriseToolExtension?
    get() = extensions.asSequence().filterIsInstance<EnterpriseToolExtension>().firstOrNull()

@JvmName("enterpriseExtensionOf")
fun InstalledTool.getEnterpriseExtension(): EnterpriseToolExtension? = enterpriseExtension
