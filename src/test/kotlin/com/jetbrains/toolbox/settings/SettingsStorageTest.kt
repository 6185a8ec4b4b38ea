package com.jetbrains.toolbox.settings

import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** C5: `.settings.json` is made on first read, written, read back, and a broken file falls back to defaults with a backup. */
class SettingsStorageTest {
  @Test
  fun `settings are created, saved and read back`(@TempDir dir: Path) {
    val file = dir.toOkioPath() / "data" / ".settings.json"
    val storage = SettingsStorage(file, FileSystem.SYSTEM)

    val defaults = storage.readSettings(createFileIfMissingOrEmpty = true)
    assertEquals("{}", FileSystem.SYSTEM.read(file) { readUtf8() })

    storage.saveSettings(defaults.copy(internal = defaults.internal.copy(enabled = true)))
    assertTrue(SettingsStorage(file, FileSystem.SYSTEM).readSettings().internal.enabled)
  }

  @Test
  fun `a broken file gives defaults and is kept as a backup`(@TempDir dir: Path) {
    val file = dir.toOkioPath() / ".settings.json"
    FileSystem.SYSTEM.write(file) { writeUtf8("not json") }

    assertEquals(SelfSettings(), SettingsStorage(file, FileSystem.SYSTEM).readSettings())
    assertEquals("not json", FileSystem.SYSTEM.read(dir.toOkioPath() / ".settings.json~") { readUtf8() })
  }
}
