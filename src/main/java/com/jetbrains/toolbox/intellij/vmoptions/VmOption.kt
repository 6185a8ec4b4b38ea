/*
 * Parses raw JVM option strings into typed options and decides when two options fill the same
 * slot: any two GC or Xmx options match, system properties match by name and unknown options by
 * exact text.
 */
package com.jetbrains.toolbox.intellij.vmoptions

sealed interface VmOption {
  val value: String

  fun isSameAs(other: VmOption): Boolean = when {
    this is System && other is System -> this.name == other.name
    this is GC && other is GC -> true
    this is Xmx && other is Xmx -> true
    this is Unknown && other is Unknown -> this.value == other.value
    else -> false
  }

  interface Unknown : VmOption

  interface GC : VmOption
  interface System : VmOption {
    val name: String
  }

  interface Xmx : VmOption, Comparable<Xmx> {
    val bytes: Long

    fun inMegaBytes(): Int
  }


  companion object {

    fun createVmOption(option: String): VmOption = when {
      option.startsWith("-D") && option.contains("=") -> {
        // The limit of 2 keeps later '=' signs in the value, so "-Da=b=c" gives key "-Da" and
        // value "b=c"; createSystemOption then strips "-D".
        val (key, value) = option.split("=", limit = 2)
        createSystemOption(key, value)
      }

      option.startsWith("-Xmx") && XmxOptionImpl.isValidXmx(option) -> createXmxOption(option.removePrefix("-Xmx"))
      option.startsWith("-XX:+Use") && option.endsWith("GC") -> {
        // For example, "-XX:+UseG1GC" yields "G1".
        GcOptionImpl(option.substringAfter("-XX:+Use").substringBefore("GC"))
      }

      else -> UnknownOptionImpl(option)
    }

    fun createXmxOption(value: String): Xmx = XmxOptionImpl(value)

    fun createSystemOption(name: String, value: String): System = SystemOptionImpl(name.removePrefix("-D"), value)
  }
}
