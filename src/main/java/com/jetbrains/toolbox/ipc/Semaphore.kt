package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.log.BootstrapLogger
import com.sun.jna.Native

/**
 * Bootstrapper's peculiar scheme of a managing "semaphore" state is this:
 * - when the application starts, it creates a System V semaphore
 * - if it tries to acquire the semaphore ("try lock", `sem_op` set to `-1`) and fails to acquire it,
 *   that means that another bootstrapper is already running since we've just created a System V semaphore
 *   and if it's already held, then someone else must be holding it, a.k.a. "the other process"
 * - otherwise, the value on the System V semaphore is decremented and the other bootstrapper cannot acquire it
 *   until we release the lock (restore the value)
 *
 * Controllable side effects of this scheme include:
 * - Consistent creation of an "app semaphore" key: a semaphore is created only if it doesn't exist yet
 * - Consistent initialization: a newly created semaphore is reset to the initial value,
 *   and a no-op operation is performed on it to change `sem_otime` - this helps us differentiate between
 *   "semaphore created but not initialized yet" & "semaphore exists and it is up for grabs".
 * - Consistent acquisition & release: performs a single decrement (`sem_op == -1`) for a lock acquisition,
 *   resetting the value back to the initial value when the lock is released.
 *
 * @param keySeed seed used to derive the semaphore key which is shared between the instances of the app
 * @param initialValue initial value of the semaphore
 */
internal class Semaphore(
    private val bootstrapLogger: BootstrapLogger,
    keySeed: Int,
    private val initialValue: Int
) {

  private val libc = XSISemaphoreSysCalls.INSTANCE
  // the path passed to ftok is null-terminated for the native call
  private val key = System.getenv("HOME")?.let { libc.ftok(it + Char.MIN_VALUE, keySeed) } ?: (keySeed * keySeed * keySeed)
  private var semaphore = XSISemaphore(-1) //starting with a dummy "invalid" semaphore

  /**
   * Loops until it either creates the semaphore or attaches to an existing one. Any error other
   * than the expected EEXIST or ENOENT throws.
   */
  fun createOrAttach() {
    var isCreated = false
    //let's try to do it as fast as we can here without spewing up logs every time we attempt
    var semid = -1
    while (semid == -1) {
      // try to create it (IPC_CREAT | IPC_EXCL | 0600)
      semid = libc.semget(key, 1, 1920)
      if (semid != -1) {
        isCreated = true
        break
      }

      // Creation can only fail because the key is taken. Other errors throw here.
      requireLastError(SemaphoreError.EEXIST)

      // try to attach to existing instance (0600)
      semid = libc.semget(key, 1, 384)
      // ENOENT means the semaphore was removed between the two semget calls, so the loop retries
      // creation.
      if (semid == -1) {
        requireLastError(SemaphoreError.ENOENT)
      }
    }

    semaphore = XSISemaphore(semid)
    // Only the creator resets and initializes right away. An attaching instance waits for the
    // creator to do it.
    if (isCreated) {
      bootstrapLogger.info(
        "Created the semaphore with the key $key, will reset & initialize it: $semaphore"
      )

      reset()
      initialize()
      return
    }

    val sleepDuration = 500L // ms
    val sleepAttempts = 10
    // Waits up to 10 × 500 = 5000 ms for the creator to set sem_otime.
    repeat(sleepAttempts) {
      // check initialization state of the existing semaphore
      when (initializationState) {
        SemaphoreInitializationState.SEMAPHORE_INITIALIZED -> return
        // Starts over with a fresh semid, because the old one is gone.
        SemaphoreInitializationState.SEMAPHORE_REMOVED -> return createOrAttach() // semaphore is removed, try again
        SemaphoreInitializationState.SEMAPHORE_NOT_INITIALIZED -> { // wait for the creator to initialize it
          Thread.sleep(sleepDuration)
        }
      }
    }

    bootstrapLogger.warn(
      "Semaphore $semaphore didn't initialize in ${sleepAttempts * sleepDuration} ms. Will try to reset & initialize it ourselves."
    )

    // The creator is assumed to have failed before initializing, so this instance takes over that
    // work.
    reset()

    initialize()
  }

  /**
   * Tries to acquire the semaphore, returns true on success, false on failure.
   *
   * Throws if the semaphore is in inconsistent state.
   */
  fun tryAcquire(): Boolean {
    require(initializationState == SemaphoreInitializationState.SEMAPHORE_INITIALIZED) {
      "Semaphore $semaphore is expected to be initialized, cannot try acquiring it otherwise"
    }
    val result = semaphore.take()
    val success = result != -1
    if (success) {
      bootstrapLogger.info("Acquired semaphore $semaphore, will be a main instance")

      val state = initializationState
      // Checked again after the take, because another process may have removed or reset the
      // semaphore in between.
      require((state == SemaphoreInitializationState.SEMAPHORE_INITIALIZED)) {
        "Semaphore $semaphore was acquired, but initialization state is ${state} instead of ${SemaphoreInitializationState.SEMAPHORE_INITIALIZED}"
      }

      val value = semaphore.value
      // A single decrement leaves 0 only when the semaphore started at 1.
      require((value == 0)) {
        "Semaphore $semaphore was acquired, but the value is ${value} instead of 0"
      }
    } else {
      // Only EAGAIN counts as "held by someone else"; any other failure throws.
      requireLastError(SemaphoreError.EAGAIN)

      bootstrapLogger.info("$semaphore is already held by someone else, will be a secondary instance")
    }

    return success
  }

  fun release() {
    require(initializationState == SemaphoreInitializationState.SEMAPHORE_INITIALIZED) {
      "Semaphore $semaphore is expected to be initialized, cannot release it"
    }

    // 0 means this instance holds it. Releasing from any other value throws.
    val value = semaphore.value
    require(value == 0) {
      "Semaphore $semaphore is expected to be held. Current value is ${value}, cannot release it"
    }

    // Restores the value by resetting it to initialValue, not by incrementing it.
    reset()

    bootstrapLogger.info("Released semaphore $semaphore")
  }

  private val initializationState: SemaphoreInitializationState
    get() {
      // sem_otime is 0 until an operation was performed on a created semaphore; null means the call failed
      val otime = semaphore.otime
      // EIDRM or EINVAL means the semaphore is gone; any other error throws.
      if (otime == null) {
        // the semaphore may have been removed by another process
        val lastError = requireLastError(SemaphoreError.EIDRM, SemaphoreError.EINVAL)

        bootstrapLogger.warn(
          "Semaphore $semaphore doesn't exist anymore: Error code $lastError"
        )

        return SemaphoreInitializationState.SEMAPHORE_REMOVED
      }

      // A zero sem_otime means no operation has run yet, so the creator hasn't reached
      // initialize().
      if (otime.toLong() == 0L) {
        bootstrapLogger.info("Semaphore $semaphore is not initialized yet")
        return SemaphoreInitializationState.SEMAPHORE_NOT_INITIALIZED
      }

      val currentValue = semaphore.value
      // Reported as not initialized, so createOrAttach waits instead of failing.
      if (currentValue == -1) {
        bootstrapLogger.warn(
          "Failed to get semaphore value but it was marked as initialized earlier: ${Native.getLastError()}"
        )

        return SemaphoreInitializationState.SEMAPHORE_NOT_INITIALIZED
      }

      // A value above initialValue or below 0 throws instead of returning a state.
      require(currentValue in 0..initialValue) {
        "Current value of the semaphore is out of bounds of the allowed range: ${currentValue} (expected 0..$initialValue)"
      }

      bootstrapLogger.info("Semaphore $semaphore is initialized (non-zero otime) and the value is available; last seen value was ${currentValue}")
      return SemaphoreInitializationState.SEMAPHORE_INITIALIZED
    }

  private fun getValue(): Int {
    var currentValue = -1
    requireSuccess("getValue") {
      currentValue = this.semaphore.value
      currentValue != -1
    }
    return currentValue
  }

  /**
   * Simple action, does setValue.
   */
  private fun reset() = requireSuccess("setValue") { semaphore.setValue(initialValue) != -1 }.also {
    bootstrapLogger.info("Reset semaphore $semaphore to $initialValue")
  }

  private fun initialize() {
    bootstrapLogger.info("Initializing semaphore $semaphore")

    // sem_op == 0 updates otime to the current timestamp :)
    requireSuccess("noopWithOtimeChange") { semaphore.noopWithOtimeChange() != -1 }

    bootstrapLogger.info("Initialized semaphore (sem_otime is set) for $semaphore")
  }

  /**
   * Returns the matched error. A code missing from SemaphoreError, or not among the given errors,
   * throws.
   */
  private fun requireLastError(vararg errors: SemaphoreError): SemaphoreError {
    val nativeError = Native.getLastError()
    val error = SemaphoreError.entries.find { it.code == nativeError }

    require(error != null && error in errors) {
      "Unexpected error code after a syscall: ${error ?: nativeError}, expected errors are: ${
        errors.joinToString(
            ", "
        )
      }"
    }

    return error
  }

  private fun requireSuccess(msg: String? = null, syscall: () -> Boolean) {
    val success = syscall()
    require(success) {
      val err = Native.getLastError()
      "Unexpected error after a syscall${msg?.let { " ($it)" } ?: ""}: $err"
    }
  }

  private enum class SemaphoreInitializationState {
    SEMAPHORE_NOT_INITIALIZED, SEMAPHORE_INITIALIZED, SEMAPHORE_REMOVED
  }
}
