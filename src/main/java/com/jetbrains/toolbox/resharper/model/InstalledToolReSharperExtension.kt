@file:JvmName("ReSharperToolExtensionKt")

package com.jetbrains.toolbox.resharper.model

import com.jetbrains.toolbox.tools.model.InstalledTool

/**
 * Returns the first matching extension in list order, or null when none is attached.
 */
val InstalledTool.reSharperExtension: ReSharperToolExtension?
  get() = extensions.asSequence().filterIsInstance<ReSharperToolExtension>().firstOrNull()
@JvmName("reSharperExtensionOf")
fun InstalledTool.getReSharperExtension(): ReSharperToolExtension? = reSharperExtension
