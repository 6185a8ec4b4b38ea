/*
 * Looks up the IntelliJ extension of an EphemeralTool and exposes that lookup as a property and
 * two function forms.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.EphemeralTool

/**
 * Scans the extensions lazily and stops at the first IntelliJToolExtension, giving null when there
 * is none.
 */
val EphemeralTool.intellijExtension: IntelliJToolExtension?
    get() = extensions.asSequence().filterIsInstance<IntelliJToolExtension>().firstOrNull()

/** Function forms of [intellijExtension], as callers name it. */
@JvmName("intellijExtensionOf")
fun EphemeralTool.getIntellijExtension(): IntelliJToolExtension? = intellijExtension

/**
 * Both functions compile to static methods taking one EphemeralTool, so distinct JVM names keep
 * their signatures apart.
 */
@JvmName("intellijExtensionOfTool")
fun getIntellijExtension(tool: EphemeralTool): IntelliJToolExtension? = tool.intellijExtension
