/*
 * Runs the app's main in a child JVM whose home is a temp directory. Before that it seeds a
 * release data folder and a dev folder that holds a stale file, and afterwards it checks the dev
 * folder.
 */
package com.jetbrains.toolbox

import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** `--copy-settings-to-dev` replaces the dev data folder with a copy of the release one and exits 0 without starting the app. */
class CopySettingsToDevTest {
  @Test
  fun `the data folder is copied to the dev one`(@TempDir home: Path) {
    val data = home.resolve(".local/share/JetBrains")
    data.resolve("Toolbox/channels").createDirectories()
    data.resolve("Toolbox/.settings.json").writeText("""{"autostart":false}""")
    data.resolve("Toolbox/channels/demo.json").writeText("{}")
    data.resolve("Toolbox-Dev").createDirectories().resolve("stale.txt").writeText("old")

    val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
    // The child gets the test's own java binary and classpath. user.home and HOME both point at
    // the temp dir and the XDG variables are dropped, so the expected data folder is the one
    // seeded under home.
    val process = ProcessBuilder(java, "-Duser.home=$home", "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
      "com.jetbrains.toolbox.entry.MainKt", "--copy-settings-to-dev")
      .apply { environment().apply { put("HOME", home.toString()); remove("XDG_DATA_HOME"); remove("XDG_CACHE_HOME") } }
      .redirectErrorStream(true).redirectOutput(home.resolve("out.txt").toFile()).start()

    assertTrue(process.waitFor(120, TimeUnit.SECONDS))
    // The child's combined output serves as the failure message.
    assertEquals(0, process.exitValue(), home.resolve("out.txt").readText())
    assertEquals("""{"autostart":false}""", data.resolve("Toolbox-Dev/.settings.json").readText())
    assertTrue(data.resolve("Toolbox-Dev/channels/demo.json").exists())
    // The stale file being gone shows that the dev folder is replaced, not merged.
    assertFalse(data.resolve("Toolbox-Dev/stale.txt").exists())
  }
}
