/*
 * Keeps a Compose runtime DataSource backed by the transactor's database registered for as long as
 * the calling coroutine runs. A state flow starts at the transactor's current database and is
 * updated from the transaction log, and each change's novelty becomes pattern hashes that
 * invalidate dependants. An optional mutex, which must already be locked by the caller, is
 * unlocked once registration is done. Cancelling the coroutine disposes the registration.
 */
@file:JvmName("RhizomeDataSourceKt")

package com.jetbrains.toolbox.rhizome.ui

import androidx.compose.runtime.DataSource
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.Pattern
import fleet.kernel.SubscriptionEvent
import fleet.kernel.Transactor
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

suspend fun installRhizomeDataSource(
  transactor: Transactor,
  readyFlag: Mutex? = null
): Nothing = coroutineScope {
  val dbStateFlow = MutableStateFlow<DB>(transactor.dbState.value)
  launch {
    invalidateDependantsForTransactions(transactor.log) { dbStateFlow.value = it }
  }
  with(DataSource.register(RhizomeDataSource(dbStateFlow))) {
    try {
      readyFlag?.unlock()
      awaitCancellation()
    }
    finally {
      dispose()
    }
  }
}

private suspend fun invalidateDependantsForTransactions(
  transactorLog: Flow<SubscriptionEvent>,
  onDbConsumed: (DB) -> Unit
) {
  transactorLog.collect { event ->
    // This runs for every event, including First and Reset, which invalidate nothing. It runs
    // before the invalidation, so the observations it restarts read this database.
    onDbConsumed(event.db)
    when (event) {
      is SubscriptionEvent.First -> {
      }
      is SubscriptionEvent.Next -> {
        if (event.change.novelty.isNotEmpty()) {
          // One datom can yield several pattern hashes, and datoms can share them, so the set
          // passes each hash once to a single invalidation call.
          val changedPatternHashes = event.change.novelty.flatMap { datom ->
            Pattern.patternHashes(datom.eid, datom.attr, datom.value).asIterable()
          }.toSet()
          DataSource.invalidateDependants(changedPatternHashes)
        }
      }
      is SubscriptionEvent.Reset -> {
      }
    }
  }
}
