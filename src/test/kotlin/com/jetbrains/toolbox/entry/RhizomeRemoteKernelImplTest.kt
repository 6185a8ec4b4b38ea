/*
 * Creates a rhizome kernel with no entity types under a temporary directory and wraps its
 * transactor in RhizomeRemoteKernelImpl. Two empty transactions are then sent one after another,
 * each with new random ids. If the first call never returned, the second would never start and the
 * 10 s timeout would fail the test.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.rhizome.CommonInstructionSet
import com.jetbrains.toolbox.rhizome.initializeKernel
import fleet.kernel.rebase.InstructionDecoder
import fleet.kernel.rebase.Transaction
import fleet.kernel.transactor
import fleet.util.UID
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The UI process sends its transactions one at a time, so each call to the backend's kernel must return. */
class RhizomeRemoteKernelImplTest {
  @Test
  fun `a second transaction from the UI process is taken after the first`(@TempDir dir: Path) = runBlocking {
    // The kernel and the remote kernel both run on this scope, and the finally block cancels and
    // joins it.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    try {
      // transactor() below finds the kernel in this context, so the remote kernel must be created
      // inside the block.
      withContext(initializeKernel(scope, false, emptyList(), dir.toOkioPath() / "rhizome", FileSystem.SYSTEM)) {
        val kernel = RhizomeRemoteKernelImpl(transactor(), scope, InstructionDecoder(CommonInstructionSet))
        // repeat sends the second transaction only after the first call has returned.
        withTimeout(10_000) { repeat(2) { kernel.transact(Transaction(UID.random(), UID.random(), emptyList())) } }
      }
    } finally {
      // Cancelling and joining the job ends the kernel's coroutines, and the 60 s limit keeps a
      // hung shutdown from blocking the run.
      withTimeout(60_000) { scope.coroutineContext.job.cancelAndJoin() }
    }
  }
}
