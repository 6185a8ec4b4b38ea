/*
 * Runs repeating suspend tasks from one worker loop that sleeps until the earliest deadline in a
 * priority queue. runRepeatingTask builds a Task, computes its first slot, queues it under the
 * mutex and wakes the worker. When the caller's scope is cancelled, the task is removed and its id
 * is marked invalidated. The worker wakes on a new-task signal, a background-state signal or a
 * timeout; a state change rebuilds every queued slot, and a timeout pops the due tasks. Each
 * popped task is launched in its own scope and requeues itself after it finishes.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.BackgroundTaskScheduler.TaskSchedule
import com.jetbrains.toolbox.network.DownloadManager
import java.util.PriorityQueue
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class BackgroundTaskSchedulerImpl(
  internal val downloadManager: DownloadManager,
  private val coroutineScope: CoroutineScope,
  private val clock: TimeSource.WithComparableMarks,
  private val appBackgroundState: ApplicationBackgroundState
) : BackgroundTaskScheduler {

  override val backgroundState: StateFlow<Boolean>
    get() = appBackgroundState.isBackground

  /**
   * These are one-slot signals that drop the older value, so send never suspends and a burst of
   * wake-ups collapses into one.
   */
  internal val backgroundStateChangeChannel = Channel<Unit>(capacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
  internal val newTaskNotifyChannel = Channel<Unit>(capacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

  /**
   * Ordered by nextRunLatest through Task.compareTo, and read or written only while holding mutex.
   */
  internal val taskQueue = PriorityQueue<Task>()
  /**
   * Ids of tasks whose runRepeatingTask has ended, so a late override-state emission no longer
   * triggers a queue recompute.
   */
  internal val invalidatedTaskIds = HashSet<Long>()

  internal val mutex = Mutex()

  init {
    coroutineScope.launch {
      scheduledTaskWorker()
    }
    coroutineScope.launch {
      // drop(1) skips the value a StateFlow replays on collection, so only real changes raise the
      // signal.
      backgroundState.drop(1).collectLatest {
        backgroundStateChangeChannel.send(Unit)
      }
    }
  }

  /**
   * Runs every period in the foreground, and in the background anywhere from one period to ten
   * minutes after it.
   */
  private fun schedule(initialDelay: Duration, task: suspend () -> Unit) {
    coroutineScope.launch {
      runRepeatingTask(
        TaskSchedule.Strict(BACKGROUND_TASK_PERIOD),
        TaskSchedule.Relaxed(BACKGROUND_TASK_PERIOD, BACKGROUND_TASK_PERIOD + 10.toDuration(DurationUnit.MINUTES)),
        initialDelay,
        task = { task() }
      )
    }
  }

  override fun runAndSchedule(initialDelay: Duration?, task: suspend () -> Unit) {
    schedule(initialDelay ?: Duration.ZERO, task)
  }

  private suspend fun scheduledTaskWorker(): Nothing {
    while (true) {
      val nextTask = mutex.withLock { taskQueue.peek() }
      val channel = select<Channel<Unit>?> {
        // This means that somebody scheduled or canceled a task
        // re-evaluate the next scheduled task
        newTaskNotifyChannel.onReceive { newTaskNotifyChannel }
        // triggers a recompute for all tasks in the queue
        backgroundStateChangeChannel.onReceive { backgroundStateChangeChannel }
        if (nextTask != null) {
          // The negated elapsedNow is the time left until the deadline: a mark 5s ahead gives a 5s
          // timeout, and an overdue mark gives a non-positive timeout that fires at once.
          onTimeout(-nextTask.nextRunLatest.elapsedNow()) { null }
        }
      }
      // Loop again so the head is re-peeked, since the queue may have changed.
      if (channel == newTaskNotifyChannel) continue
      if (channel == backgroundStateChangeChannel) {
        recomputeNextExecutionsForQueue()
        continue
      }
      // run every task that is due before waiting again
      while (true) {
        val nextTaskRef = mutex.withLock { taskQueue.poll() } ?: break
        // spurious wake up
        if (!nextTaskRef.nextRunLatest.hasPassedNow() && !nextTaskRef.nextRunEarliest.hasPassedNow()) {
          // we pop and push the task in the scheduler, that way we don't have to worry
          // about the order of ops and syncing between the channels
          mutex.withLock { taskQueue.offer(nextTaskRef) }
          break
        }
        // A Disabled schedule yields an infinite wait, so the task sinks behind all others until a
        // background-state change recomputes it.
        if (!isScheduleEnabled(nextTaskRef)) {
          // schedule the next iteration of that disabled task
          mutex.withLock { taskQueue.offer(computeNextTime(nextTaskRef, true, stripImmutableTime = true)) }
          continue
        }
        // The task is launched rather than awaited, so the inner loop continues at once. Until it
        // requeues itself, the task is absent from the queue and cannot be started twice.
        safeExecuteTask(nextTaskRef)
      }
    }
  }

  private fun isScheduleEnabled(
    task: Task,
  ): Boolean {
    val isBackground = (task.backgroundStateOverride ?: backgroundState).value
    val sched = if (isBackground) task.backgroundSchedule else task.foregroundSchedule
    return sched !is TaskSchedule.Disabled
  }

  /**
   * Calls the scheduled task and requeues it, as disabled if it does not belong to the correct background/foreground environment
   * The environment cannot be checked before hand because this might change while the task is scheduled.
   */
  private fun safeExecuteTask(
    task: Task,
  ) {
    // Runs inside the caller's coroutineScope from runRepeatingTask, so cancelling that caller
    // also cancels an in-flight run.
    task.taskScope.launch {
      task.task()

      if (isScheduleEnabled(task)) {
        mutex.withLock {
          // The next slot is measured from now, after the run, and a Backoff count grows by one
          // per run.
          val newTask = computeNextTime(task, false, 1, stripImmutableTime = true)
          taskQueue.offer(newTask)
        }
        // Wakes the worker because the new deadline may be earlier than the timeout it is
        // currently waiting on.
        newTaskNotifyChannel.send(Unit)
      } else {
        mutex.withLock { taskQueue.offer(computeNextTime(task, false, stripImmutableTime = true)) }
      }
    }
  }

  /**
   * Suspends until cancelled; the task lives only as long as this call.
   */
  override suspend fun runRepeatingTask(
    foregroundSchedule: TaskSchedule,
    backgroundSchedule: TaskSchedule,
    initialDelay: Duration?,
    overrideBackgroundState: StateFlow<Boolean>?,
    task: suspend () -> Unit,
  ): Nothing {
    coroutineScope {
      val queueTime = clock.markNow()
      val thisTaskId = taskCounter.incrementAndGet()
      // With an explicit delay both marks equal queueTime plus delay and the slot is immutable, so
      // recomputes keep it until the first run strips that flag.
      var thisTask = Task(
        thisTaskId, this,
        foregroundSchedule, backgroundSchedule, task, queueTime,
        queueTime + (initialDelay ?: Duration.ZERO),
        queueTime + (initialDelay ?: Duration.ZERO),
        initialDelay != null,
        overrideBackgroundState
      )
      if (initialDelay == null) {
        // if there is no initial delay apply the normal routine to figure out the next execution slot
        thisTask = computeNextTime(thisTask, true)
      }
      if (overrideBackgroundState != null) {
        launch {
          overrideBackgroundState.drop(1).collect {
            // The invalidated set is checked under the lock because the finally block updates it
            // under the same lock.
            if (mutex.withLock { thisTaskId !in invalidatedTaskIds }) {
              backgroundStateChangeChannel.send(Unit)
            }
          }
        }
      }
      mutex.withLock { taskQueue.offer(thisTask) }
      newTaskNotifyChannel.send(Unit)
      try {
        awaitCancellation()
      } finally {
        // NonCancellable lets the locked cleanup finish even though this coroutine is being
        // cancelled; remove matches by id.
        withContext(NonCancellable) {
          mutex.withLock {
            invalidatedTaskIds.add(thisTask.id)
            taskQueue.remove(thisTask)
            newTaskNotifyChannel.send(Unit)
          }
        }
      }
    }
  }


  /**
   * Tasks are immutable snapshots; rescheduling creates a copy with the same id, so equality and
   * hashing by id let remove find any copy.
   */
  internal class Task(
    val id: Long,
    val taskScope: CoroutineScope,
    val foregroundSchedule: TaskSchedule,
    val backgroundSchedule: TaskSchedule,
    val task: suspend () -> Unit,
    val queuedAt: ComparableTimeMark,
    val nextRunLatest: ComparableTimeMark,
    val nextRunEarliest: ComparableTimeMark,
    val nextTimeImmutable: Boolean,
    val backgroundStateOverride: StateFlow<Boolean>?,
    val backoffCount: Int = 0
  ) : Comparable<Task> {
    /**
     * Only nextRunLatest decides order, so a Relaxed task's earliest mark never moves it forward
     * in the queue.
     */
    override fun compareTo(other: Task): Int {
      return nextRunLatest.compareTo(other.nextRunLatest)
    }

    override fun equals(other: Any?): Boolean {
      return other is Task && other.id == id
    }

    override fun hashCode(): Int {
      return id.hashCode()
    }

    override fun toString(): String {
      return "Task(id=$id, foregroundSchedule=$foregroundSchedule, backgroundSchedule=$backgroundSchedule, queuedAt=$queuedAt, nextRunLatest=$nextRunLatest, nextRunEarliest=$nextRunEarliest, nextTimeImmutable=$nextTimeImmutable backoffCount=$backoffCount, task=$task)"
    }

    fun copy(
      queuedAt: ComparableTimeMark,
      nextRun: ComparableTimeMark,
      nextRunEarliest: ComparableTimeMark,
      backoffCount: Int
    ): Task {
      // A copy always clears nextTimeImmutable.
      return Task(
        id,
        taskScope,
        foregroundSchedule,
        backgroundSchedule,
        task,
        queuedAt,
        nextRun,
        nextRunEarliest,
        false,
        backgroundStateOverride,
        backoffCount
      )
    }
  }

  /**
   * For example, Relaxed(60m, 70m) queued at T gives a latest mark of T+70m and an earliest mark
   * of T+60m. For every other schedule both marks are equal.
   */
  internal fun computeNextTime(
    it: Task,
    reuseQueueTime: Boolean,
    backoffCountIncrement: Int = 0,
    stripImmutableTime: Boolean = false,
  ): Task {
    // Keeps an explicit initial delay unchanged through recomputes unless the caller strips it.
    if (it.nextTimeImmutable && !stripImmutableTime) {
      return it
    }
    val isBackground = (it.backgroundStateOverride ?: backgroundState).value
    val sched = if (isBackground) it.backgroundSchedule else it.foregroundSchedule
    val queuedTime = if (reuseQueueTime) it.queuedAt else clock.markNow()
    val waitTime = when (sched) {
      TaskSchedule.Disabled -> Duration.INFINITE
      is TaskSchedule.Strict -> sched.delay
      is TaskSchedule.Backoff -> calculateBackoffDelay(it, sched)
      is TaskSchedule.Relaxed -> sched.maximumDelay
    }
    val newTime = queuedTime + waitTime
    val newTimeEarly = if (sched is TaskSchedule.Relaxed) queuedTime + sched.minimumDelay else newTime
    // backoffCount carries over only for Backoff schedules and resets to 0 for all others.
    return it.copy(
      queuedTime,
      newTime,
      newTimeEarly,
      if (sched is TaskSchedule.Backoff) it.backoffCount + backoffCountIncrement else 0
    )
  }

  /**
   * Interpolates linearly between the initial and maximum delays. With initial 1m, maximum 11m,
   * count 5 and backoffCount 2, the delay is 1m + 10m*2/5 = 5m; counts of 5 or more stay at 11m.
   */
  private fun calculateBackoffDelay(task: Task, schedule: TaskSchedule.Backoff): Duration {
    val backoffFactor = minOf(task.backoffCount, schedule.count)
    return schedule.initialDelay + ((schedule.maximumDelay - schedule.initialDelay) * backoffFactor) / schedule.count
  }

  private suspend fun recomputeNextExecutionsForQueue() {
    mutex.withLock {
      // Draining and re-offering is needed because PriorityQueue does not reorder elements whose
      // keys change.
      val allTasks = taskQueue.toList()
      taskQueue.clear()
      allTasks.forEach {
        // Reusing queuedAt measures the new schedule from the original queue time, not from the
        // moment of the state change.
        taskQueue.offer(computeNextTime(it, true))
      }
    }
  }

  companion object {
    /**
     * Held in the companion object, so ids are unique across all scheduler instances in the
     * process.
     */
    private val taskCounter = AtomicLong()
  }
}
