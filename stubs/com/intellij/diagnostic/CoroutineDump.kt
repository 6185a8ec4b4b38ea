// Stand-in for com.intellij.diagnostic's coroutine dump (not served by any registry here), built on
// kotlinx-coroutines' own debug probes (kotlinx-coroutines-debug is not on the class path, so the
// probes are reached through the core library's DebugProbesImpl when present).
package com.intellij.diagnostic

import java.io.ByteArrayOutputStream
import java.io.PrintStream

private fun probes(): Any? = runCatching {
  Class.forName("kotlinx.coroutines.debug.internal.DebugProbesImpl").getField("INSTANCE").get(null)
}.getOrNull()

/** Starts recording coroutines so that [dumpCoroutines] can list them. */
fun enableCoroutineDump() {
  val p = probes() ?: return
  runCatching { p.javaClass.getMethod("install").invoke(p) }
}

/** The live coroutines and their states, or a note that recording is off. */
fun dumpCoroutines(): String {
  val p = probes() ?: return "Coroutine dump is not available"
  return runCatching {
    val out = ByteArrayOutputStream()
    PrintStream(out, true, Charsets.UTF_8).use { p.javaClass.getMethod("dumpCoroutines", PrintStream::class.java).invoke(p, it) }
    out.toString(Charsets.UTF_8)
  }.getOrElse { "Coroutine dump failed: $it" }
}
