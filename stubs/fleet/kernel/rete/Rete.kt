// Stand-in for fleet.kernel.rete (not served by any registry here): reactive queries over the
// in-memory store, evaluated again on each new state of the transactor in the coroutine context.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.readWith
import fleet.kernel.transactor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** Marks a coroutine context in which queries may be observed. */
class Rete internal constructor() : AbstractCoroutineContextElement(Rete) {
  companion object Key : CoroutineContext.Key<Rete>
}

suspend fun <T> withRete(body: suspend CoroutineScope.() -> T): T = withContext(Rete()) { body() }

/** A query: the values it gives for one state of the store. */
class Query<out T> internal constructor(internal val produce: () -> List<T>)

fun <T> query(f: () -> T): Query<T> = Query { listOf(f()) }

/** Every entity of [type], one value each. */
fun <E : Entity> each(type: EntityType<E>): Query<E> = Query { type.all().toList() }

/** The query's values on each new state of the store, each time they differ from the last ones. */
fun <T> Query<T>.resultsFlow(): Flow<List<T>> = flow {
  val transactor = currentCoroutineContext().transactor
  transactor.dbState.map { db -> readWith(db) { produce() } }.distinctUntilChanged().collect { emit(it) }
}

fun <T> Query<T>.asValuesFlow(): Flow<T> = flow { resultsFlow().collect { values -> values.forEach { emit(it) } } }

suspend fun <T> Query<T>.collectLatest(action: suspend (T) -> Unit) = asValuesFlow().collectLatest(action)

/** Runs [action] for each value while the query gives it; its coroutine ends when the value goes away. */
suspend fun <T> launchOnEach(query: Query<T>, action: suspend CoroutineScope.(T) -> Unit): Nothing = coroutineScope {
  val running = HashMap<T, Job>()
  query.resultsFlow().collect { values ->
    val now = values.toSet()
    running.keys.filter { it !in now }.forEach { running.remove(it)!!.cancel() }
    for (v in now) if (v !in running) running[v] = launch { action(v) }
  }
  error("The store's state flow ended")
}
