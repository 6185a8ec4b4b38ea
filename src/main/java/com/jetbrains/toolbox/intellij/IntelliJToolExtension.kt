/*
 * Holds the IntelliJ data that is attached to a tool as a ToolExtension and serialized through
 * kotlinx.serialization under the type name "intellij".
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.feed.DefaultConfigDirectories
import com.jetbrains.toolbox.feed.IntelliJProductCode
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Callers must pass defaultConfigDirectories explicitly, even when it is null, while the other two
 * fields fall back to their defaults.
 */
@Serializable
@SerialName("intellij")
data class IntelliJToolExtension(
    val defaultConfigDirectories: DefaultConfigDirectories?,
    val defaultXmx: String = "",
    val productCode: IntelliJProductCode? = null
) : ToolExtension
