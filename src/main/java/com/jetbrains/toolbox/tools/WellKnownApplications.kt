/*
 * Holds the fixed application types the program recognises and groups some of them into lists,
 * with checks for VS Code-type apps. The lists hold the same instances as the properties, so
 * membership tests compare by ApplicationType equality. The lowercase properties return those same
 * objects under separate JVM getter names for Java callers.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.ToolInstance

object WellKnownApplications {

  val Fleet = ApplicationType("Fleet")

  val WebStorm = ApplicationType("WebStorm")
  val Goland = ApplicationType("Goland")
  val CLion = ApplicationType("CLion")
  val IdeaUltimate = ApplicationType("IDEA-U")
  val Rider = ApplicationType("Rider")
  val ReSharperUltimate = ApplicationType("ReSharper-U")
  val PyCharmProfessional = ApplicationType("PyCharm-P")
  val PhpStorm = ApplicationType("PhpStorm")
  val RustRover = ApplicationType("RustRover")
  val DataGrip = ApplicationType("datagrip")
  val DotMemory = ApplicationType("dotMemory")
  val DotCover = ApplicationType("dotCover")
  val DotPeek = ApplicationType("dotPeek")
  val DotTrace = ApplicationType("dotTrace")
  val AppCode = ApplicationType("AppCode")
  val DataSpell = ApplicationType("DataSpell")
  val RubyMine = ApplicationType("RubyMine")
  val AndroidStudio = ApplicationType("AndroidStudio")

  /**
   * Private, so it can only be reached through NonConfigurableByEnterprise.
   */
  private val Space = ApplicationType("Space")

  val JetBrainsClient = ApplicationType("JetBrainsClient")
  val Toolbox = ApplicationType("Toolbox")

  val VSCode = ApplicationType("VisualStudioCode")
  val VSCodium = ApplicationType("VisualStudioCodium")

  val Unknown = ApplicationType("")

  /**
   * isVSCodeType tests against this list, so adding an editor here makes it a VS Code-type app
   * everywhere those checks run.
   */
  val VSCodeTypeApps = listOf(VSCode, VSCodium)

  val NonConfigurableByEnterprise = listOf(
    JetBrainsClient,
    Toolbox,
    Space,
    Unknown
  )

  // The names the callers use (as their Java getters read).
  @get:JvmName("fleetAlias") val fleet get() = Fleet
  /**
   * Each alias needs its own JvmName because otherwise it and its uppercase property would get the
   * same getter, e.g. both Fleet and fleet would compile to getFleet().
   */
  @get:JvmName("jetBrainsClientAlias") val jetBrainsClient get() = JetBrainsClient
  @get:JvmName("toolboxAlias") val toolbox get() = Toolbox
  @get:JvmName("unknownAlias") val unknown get() = Unknown
  @get:JvmName("androidStudioAlias") val androidStudio get() = AndroidStudio
  @get:JvmName("dataSpellAlias") val dataSpell get() = DataSpell
  @get:JvmName("cLionAlias") val cLion get() = CLion
  @get:JvmName("appCodeAlias") val appCode get() = AppCode
  @get:JvmName("vSCodeTypeAppsAlias") val vSCodeTypeApps get() = VSCodeTypeApps
  @get:JvmName("nonConfigurableByEnterpriseAlias") val nonConfigurableByEnterprise get() = NonConfigurableByEnterprise

  fun ApplicationType.isVSCodeType() = this in VSCodeTypeApps
  /**
   * The extension above compiles to the same JVM signature, taking the receiver as its parameter,
   * so this overload needs a different JVM name.
   */
  @JvmName("isVSCodeTypeApp") fun isVSCodeType(type: ApplicationType) = type.isVSCodeType()

  /**
   * Calls t only for tools that are not VS Code-type; otherwise returns null without running it,
   * so a null result can come from either case when T is nullable.
   */
  fun <T> ToolInstance.ifNonVSCodeOrNull(t: () -> T): T? =
    if (!tool.toolId.isVSCodeType()) t() else null

}
