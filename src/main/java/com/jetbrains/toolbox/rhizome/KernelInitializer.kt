/*
 * Starts the shared database kernel: a transactor built on a common instruction set, with the
 * given entity types registered and a wall-clock entity created, then a Rete layer. The server
 * side also loads and saves the database as JSON under the config path. `withInitializedKernel`
 * does this set-up and runs a caller block inside the result. `initializeKernel` launches that in
 * a scope and blocks the calling thread until the block hands back the kernel context.
 */
package com.jetbrains.toolbox.rhizome

import com.jetbrains.rhizomedb.EffectInstruction
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.MapAttribute
import com.jetbrains.rhizomedb.ReifyEntities
import com.jetbrains.rhizomedb.dbJson

import fleet.kernel.DbSource
import fleet.kernel.DurableSnapshotWithPartitions
import fleet.kernel.StorageKey
import fleet.kernel.TransactorMiddleware
import fleet.kernel.transactor
import fleet.kernel.withStorage
import fleet.kernel.withTransactor
import fleet.kernel.rebase.AddCoder
import fleet.kernel.rebase.CompositeCoder
import fleet.kernel.rebase.CreateEntityCoder
import fleet.kernel.rebase.FollowerTransactorMiddleware
import fleet.kernel.rebase.InstructionSet
import fleet.kernel.rebase.LeaderTransactorMiddleware
import fleet.kernel.rebase.LocalInstructionCoder
import fleet.kernel.rebase.RemoveCoder
import fleet.kernel.rebase.RetractAttributeCoder
import fleet.kernel.rebase.RetractEntityCoder
import fleet.kernel.rebase.ValidateCoder
import fleet.kernel.rebase.initWorkspaceClock
import fleet.kernel.rete.Rete
import fleet.kernel.rete.withRete

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream

import okio.FileSystem
import okio.Path
import okio.buffer
import okio.use

/**
 * Both leader and follower middlewares build their encoder from this one list of coders.
 */
val CommonInstructionSet = InstructionSet(
  instructionCoders = listOf(
    AddCoder,
    CompositeCoder,
    RemoveCoder,
    RetractAttributeCoder,
    RetractEntityCoder,
    LocalInstructionCoder(EffectInstruction::class),
    LocalInstructionCoder(MapAttribute::class),
    LocalInstructionCoder(ReifyEntities::class),
    ValidateCoder,
    CreateEntityCoder
  )
)

/**
 * This key is passed to `withStorage`, so the persisted snapshot is stored under it.
 */
val toolboxStorageKey: StorageKey = StorageKey("toolbox")

/**
 * The `!!` throws if Rete or DbSource is missing from the context, so this is only called inside
 * the block that `withRete` runs.
 */
private fun CoroutineContext.kernelCoroutineContext(): CoroutineContext {
  return transactor + get(Rete)!! + get(DbSource.ContextElement)!!
}

internal suspend fun withInitializedKernel(
  client: Boolean,
  entityTypes: List<EntityType<*>>,
  configPath: Path,
  filesystem: FileSystem,
  clock: Clock,
  block: suspend CoroutineScope.() -> Unit
) {
  // A client gets partition 3 and a server gets partition 4.
  val partition = if (client) 3 else 4
  val transactorMiddleware: TransactorMiddleware = if (client) {
    FollowerTransactorMiddleware(CommonInstructionSet.encoder())
  } else {
    LeaderTransactorMiddleware(CommonInstructionSet.encoder())
  }
  // The first transaction registers the types and the clock entity before `block` runs, so `block`
  // sees them already in the database.
  withTransactor(transactorMiddleware, partition) { transactor ->
    transactor.changeSuspend {
      initWorkspaceClock()
      entityTypes.forEach {
        register(it)
      }
      WallClockEntity.create(clock)
    }
    val coreBody: suspend CoroutineScope.() -> Unit = { withRete(body = block) }
    // Only the leader loads and saves the database; a client runs the same body with no storage.
    if (!client) {
      val dbFile = configPath / "db.json"
      // Loading falls back to an empty snapshot when `db.json` is absent. Saving creates the
      // directory, writes the temp file and then moves it over `db.json`, so a failed write leaves
      // the previous file in place.
      withStorage(key = toolboxStorageKey,
                  autoArchivePeriodMs = 1000L,
                  load = {
                    if (filesystem.exists(dbFile)) {
                      filesystem.source(dbFile).buffer().use {
                        dbJson.decodeFromStream<DurableSnapshotWithPartitions>(it.inputStream())
                      }
                    }
                    else {
                      DurableSnapshotWithPartitions.empty
                    }
                  },
                  save = {
                    // Write to a temporary file first, then move it over the database file
                    val tempFile = configPath / "db.json.tmp"
                    filesystem.createDirectories(configPath)
                    filesystem.sink(tempFile).buffer().use { sink ->
                      dbJson.encodeToStream<DurableSnapshotWithPartitions>(it, sink.outputStream())
                    }
                    filesystem.atomicMove(tempFile, dbFile)
                  },
                  body = coreBody)
    }
    else {
      coreBody()
    }
  }
}

// Launches the kernel in `scope` and blocks until it is ready. `extraBlock` wraps the part
// that publishes the kernel context. Returns the kernel coroutine context.
fun initializeKernel(
  scope: CoroutineScope,
  client: Boolean,
  entityTypes: List<EntityType<*>>,
  configPath: Path,
  filesystem: FileSystem,
  extraBlock: suspend CoroutineScope.(suspend CoroutineScope.() -> Unit) -> Unit = { it() }
): CoroutineContext {
  // Carries the kernel context, or the kernel's failure, from the launched coroutine to the
  // blocking caller.
  val kernelReady = CompletableDeferred<CoroutineContext>()
  // If the kernel coroutine fails or is cancelled before the context is published,
  // `invokeOnCompletion` fails the deferred. The caller then gets the error instead of waiting
  // forever. Once the context is published, a later failure changes nothing.
  scope.launch {
    withInitializedKernel(client = client,
                          entityTypes = entityTypes,
                          configPath = configPath,
                          clock = Clock.System,
                          filesystem = filesystem) {
      extraBlock {
        // Hand the captured kernel context back to the caller; then suspend
        // indefinitely so we're torn down together with the withInitializedKernel coroutine
        kernelReady.complete(coroutineContext.kernelCoroutineContext())
        awaitCancellation()
      }
    }
  }.invokeOnCompletion { cause -> if (cause != null) kernelReady.completeExceptionally(cause) }
  // `await` rethrows the failure recorded by `invokeOnCompletion`.
  return runBlocking { kernelReady.await() }
}
