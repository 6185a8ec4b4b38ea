/*
 * Applies several options in iteration order; the string overload parses each with createVmOption
 * first, and JvmName stops both overloads clashing on the JVM.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import kotlin.jvm.JvmName

fun VmOptionsEditor.applyVmOptions(others: Iterable<VmOption>) {
  others.forEach(::applyVmOption)
}

@JvmName("applyVmOptionsStrings")
fun VmOptionsEditor.applyVmOptions(others: Iterable<String>) = applyVmOptions(others.map(VmOption.Companion::createVmOption))
