// Stand-in for fleet.multiplatform.shims (not served by any registry here): on the JVM, the shims are
// the JDK's and kotlinx.coroutines' own classes.
package fleet.multiplatform.shims

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

typealias ConcurrentHashMap<K, V> = java.util.concurrent.ConcurrentHashMap<K, V>

suspend fun <T> runInterruptible(context: CoroutineContext = EmptyCoroutineContext, block: () -> T): T =
  kotlinx.coroutines.runInterruptible(context, block)
