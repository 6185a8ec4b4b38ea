/*
 * Checks the entity store that initializeKernel starts in a temporary config directory. The first
 * test creates a KitchenSinkTodoEntity through change, watches it through a reactive query, and
 * finds it written to db.json once the kernel's job has ended. The second test supplies an empty
 * db.json and expects initializeKernel to throw within 30 seconds instead of blocking.
 */
package com.jetbrains.toolbox.rhizome

import fleet.kernel.change
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.time.Duration

class EntityStoreTest {
  @Test
  fun changeThenQueryAndStore(@TempDir dir: Path) {
    val job = SupervisorJob()
    val kernel = initializeKernel(CoroutineScope(Dispatchers.Default + job), client = false,
                                  entityTypes = listOf(KitchenSinkTodoEntity), configPath = dir.toOkioPath(),
                                  filesystem = FileSystem.SYSTEM)
    runBlocking {
      // query and change need the kernel in the coroutine context.
      withContext(kernel) {
        val todos = query { KitchenSinkTodoEntity.all().map { it.title to it.done } }.asValuesFlow()
        // first() gives the query's current result, which is empty before any change.
        assertEquals(emptyList<Pair<String, Boolean>>(), todos.first())
        val todo = change { KitchenSinkTodoEntity.create(this, "milk") }
        change { todo.setDone(this, true) }
        // The query flow reflects both changes: the creation and the done flag.
        assertEquals(listOf("milk" to true), todos.first())
      }
      // db.json is read only after the kernel's job has been cancelled and joined.
      job.cancelAndJoin()
    }
    assertTrue(dir.resolve("db.json").toFile().readText().contains("\"milk\""))
  }

  @Test
  fun unreadableStoreFailsTheStartInsteadOfHanging(@TempDir dir: Path) {
    // An empty db.json that cannot be read as a store.
    dir.resolve("db.json").toFile().writeText("")
    val job = SupervisorJob()
    // The preemptive timeout runs the block on another thread and aborts it after 30 seconds, so a
    // hang becomes a test failure.
    assertTimeoutPreemptively(Duration.ofSeconds(30)) {
      assertThrows(Exception::class.java) {
        initializeKernel(CoroutineScope(Dispatchers.Default + job), client = false,
                         entityTypes = listOf(KitchenSinkTodoEntity), configPath = dir.toOkioPath(),
                         filesystem = FileSystem.SYSTEM)
      }
    }
    job.cancel()
  }
}
