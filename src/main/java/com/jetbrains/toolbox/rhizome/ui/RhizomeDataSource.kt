/*
 * Adapts the database to the Compose DataSource protocol by swapping the thread-local DbContext.
 * Starting an observation installs a read-tracking context over the latest database in the state
 * flow and returns the previous context, which endObservation restores. Pausing swaps in the
 * untracked query API and resuming restores what pause returned. Isolation is not supported: start
 * returns null and end does nothing.
 */
package com.jetbrains.toolbox.rhizome.ui

import androidx.compose.runtime.DataSource
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.Pattern
import com.jetbrains.rhizomedb.ReadTrackingContext
import com.jetbrains.rhizomedb.ReadTrackingQueryAPI
import com.jetbrains.rhizomedb.withReadTrackingContext
import kotlinx.coroutines.flow.StateFlow

class RhizomeDataSource(private val dbStateFlow: StateFlow<DB>) :
  DataSource<DbContext<*>?, Nothing?> {
  override fun startObservation(recordDependency: (Any) -> Boolean): DbContext<*>? {
    val previousObservation: DbContext<*>? = DbContext.threadLocal.get()
    // every pattern read while observing is reported as a dependency
    val context = dbStateFlow.value.withReadTrackingContext(object : ReadTrackingContext {
      override fun witness(pattern: Pattern) {
        // Only the pattern hash is recorded as the dependency, and the boolean that
        // recordDependency returns is ignored.
        recordDependency(pattern.hash)
      }
    })
    DbContext.threadLocal.set(DbContext(context, null))
    return previousObservation
  }

  override fun endObservation(previousObservation: DbContext<*>?) {
    DbContext.threadLocal.set(previousObservation)
  }

  override fun pauseCurrentObservation(): DbContext<*>? {
    // With no context, or one that is not tracking reads, nothing changes and the same value is
    // returned, so resume puts back exactly what was there.
    val current: DbContext<*>? = DbContext.threadLocal.get()

    // reads go to the untracked query API until the observation is resumed
    when (val impl = current?.impl) {
      is ReadTrackingQueryAPI -> {
        DbContext.threadLocal.set(DbContext(impl.original, current))
      }

      else -> return current
    }
    return current
  }

  override fun resumeCurrentObservation(pausedObservation: DbContext<*>?) {
    DbContext.threadLocal.set(pausedObservation)
  }

  override fun startIsolation(recordChange: ((Any) -> Unit)?): Nothing? = null
  override fun endIsolation(throwable: Throwable?, previousIsolation: Nothing?) = Unit
}
