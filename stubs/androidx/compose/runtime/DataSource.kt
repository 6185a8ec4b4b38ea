// Stand-in for androidx.compose.runtime.DataSource, which public Compose does not have: an outside
// store whose reads during composition become dependencies, so that compositions that read it are
// composed again when it reports a change. Compose Desktop composes on the AWT event thread, so the
// registered sources observe there, and each dependency is read as one of a fixed set of snapshot
// states that a change bumps.
package androidx.compose.runtime

import androidx.compose.runtime.snapshots.Snapshot
import javax.swing.SwingUtilities

interface DataSource<T, I> {
  fun startObservation(recordDependency: (Any) -> Boolean): T
  fun endObservation(previousObservation: T)
  fun pauseCurrentObservation(): T
  fun resumeCurrentObservation(pausedObservation: T)
  fun startIsolation(recordChange: ((Any) -> Unit)?): I
  fun endIsolation(throwable: Throwable?, previousIsolation: I)

  fun interface Registration {
    fun dispose()
  }

  companion object {
    private const val BUCKETS = 256
    private val versions = Array(BUCKETS) { mutableIntStateOf(0) }
    private val observations = LinkedHashMap<DataSource<Any?, Any?>, Any?>()

    private fun bucket(dependency: Any) = versions[Math.floorMod(dependency.hashCode(), BUCKETS)]

    private val record: (Any) -> Boolean = { bucket(it).intValue; true }

    /** The event thread the sources observe on. */
    private var observingThread: Thread? = null

    /**
     * Observes anew when called on an event thread other than the one the sources observe on: AWT ends
     * an idle event thread (no window shown, as after a start with --minimize) and starts another one
     * later, which has no observation. Returns whether it did.
     */
    fun observeOnNewEventThread(): Boolean {
      if (!SwingUtilities.isEventDispatchThread() || observingThread === Thread.currentThread() || observations.isEmpty()) return false
      observingThread = Thread.currentThread()
      for (s in observations.keys.toList()) observations[s] = s.startObservation(record)
      return true
    }

    /** Starts observing [source] on the event thread, anew after each change it reports. */
    @Suppress("UNCHECKED_CAST")
    fun <T, I> register(source: DataSource<T, I>): Registration {
      val s = source as DataSource<Any?, Any?>
      // Waits for the event thread, so that compositions after this call read through the source.
      val start = Runnable { observingThread = Thread.currentThread(); observations[s] = s.startObservation(record) }
      if (SwingUtilities.isEventDispatchThread()) start.run() else SwingUtilities.invokeAndWait(start)
      return Registration {
        SwingUtilities.invokeLater { if (observations.containsKey(s)) s.endObservation(observations.remove(s)) }
      }
    }

    /** Recomposes what depends on [dependencies], after the sources observe their newest state. */
    fun invalidateDependants(dependencies: Set<Any>) {
      SwingUtilities.invokeLater {
        observingThread = Thread.currentThread()
        for (s in observations.keys.toList()) {
          s.endObservation(observations[s])
          observations[s] = s.startObservation(record)
        }
        Snapshot.withMutableSnapshot { dependencies.map { bucket(it) }.toSet().forEach { it.intValue++ } }
      }
    }
  }
}
