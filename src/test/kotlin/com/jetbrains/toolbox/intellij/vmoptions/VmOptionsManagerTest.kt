/*
 * Writes a .vmoptions file and edits it through VmOptionsManagerImpl.edit with an Xmx rule and two
 * system-property changes. It then checks the file's lines and a provider read back from it. The
 * lines -Xms, -XX and the comment must survive untouched. The edit also adds notification
 * properties that the block never asked for.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

// An IDE's .vmoptions file is read, edited and written back through VmOptionsManagerImpl.
class VmOptionsManagerTest {
  @Test
  fun editsVmOptionsFile(@TempDir dir: File) = runBlocking {
    val path = dir.toOkioPath() / "idea64.vmoptions"
    // The file starts with -Xmx512m, which is below the 750m rule, and an idea.config.path
    // property that the edit must drop.
    FileSystem.SYSTEM.write(path) { writeUtf8("-Xms128m\n-Xmx512m\n\n-XX:+UseG1GC\n-Didea.config.path=/nowhere\n# note\n") }
    // The validator gets a ports folder under the temp dir. The port file property checked below
    // ends in .port.
    val manager = VmOptionsManagerImpl(FileSystem.SYSTEM, VmOptionsValidator(FileSystem.SYSTEM, dir.toOkioPath() / "ports"))

    manager.edit(path, VmOptionsManager.ValidationRules(VmOption.createXmxOption("750m"))) {
      setSystemProperty("ide.managed.by.toolbox", "/opt/toolbox")
      removeSystemProperty("idea.config.path")
    }

    val lines = FileSystem.SYSTEM.read(path) { readUtf8() }.lines()
    assertTrue("-Xmx750m" in lines, "Xmx below the default is raised: $lines")
    assertTrue("-XX:+UseG1GC" in lines && "-Xms128m" in lines && "# note" in lines)
    assertTrue("-Dide.managed.by.toolbox=/opt/toolbox" in lines)
    assertTrue(lines.none { it.startsWith("-Didea.config.path") })
    val read = manager.createProvider(path)
    // Reading 750m back gives 750 megabytes.
    assertEquals(750, read.xmx?.inMegaBytes())
    // The token property is present after the edit, even though the block never set it.
    assertNotNull(read.getSystemProperty("toolbox.notification.token"))
    // This property is looked up with its -D prefix, unlike the token above.
    assertTrue(read.getSystemProperty("-Dtoolbox.notification.portFile")!!.value.endsWith(".port"))
  }
}
