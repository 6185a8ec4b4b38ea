/*
 * Wraps a KeychainBackend so that concurrent reads, writes and read-modify-write updates of one
 * service and key share a single pending operation, kept in a map guarded by operationsLock. Every
 * getPassword and setPassword call runs under keychainLock, one at a time. Waiting callers are
 * answered through CompletableDeferred values, which a later write may complete early with its own
 * value. Backend failures are logged and turned into LookupResult values. The blocking API maps
 * NotFound to an empty string and Unavailable to null.
 */
package com.jetbrains.toolbox.accounts.keychain

import com.jetbrains.keychain.KeychainBackend
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.LookupResult
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.annotations.TestOnly
import org.tinylog.kotlin.Logger

/**
 * Backend reads and update writes are launched in coroutineScope rather than in the caller, so
 * cancelling the caller that started an access does not stop it for other callers sharing its
 * deferred.
 */
class KeychainImpl(
  private val keyring: KeychainBackend,
  private val coroutineScope: CoroutineScope
) : Keychain {
  /**
   * Held around every backend access; operationsLock may be taken while holding it but never the
   * other way round, so the two locks cannot deadlock each other.
   */
  private val keychainLock = Mutex()
  /**
   * Guards the map and every check-then-complete of an operation's deferreds, so a stale
   * completion cannot land after one made by a later write.
   */
  private val operationsLock = Mutex()

  // Pending operations per key, so concurrent callers for the same key share one keychain access
  private val operations = HashMap<OperationKey, Operation>()

  override fun getBackend(): String {
    return keyring.name
  }

  /**
   * Blocks the calling thread until this write is stored or replaced by a later write to the same
   * key.
   */
  override fun writeToKeychainBlocking(key: String, secret: String, service: String) {
    runBlocking {
      writeToKeychain(key, secret, service)
    }
  }

  override suspend fun writeToKeychain(key: String, secret: String, service: String) {
    val operationKey = operationKey(service, key)
    // A pending read, update or write is replaced by this write. A replaced write is completed here
    // and skips the keychain if it has not reached it yet.
    val (_, operation) = getCreateOrReplaceOperation(operationKey, { Operation.Write(secret) }) { existingOperation ->
      // Pending reads and updates are answered with the value being written
      when (existingOperation) {
        is Operation.Read -> {
          existingOperation.result.complete(secret.toLookupResult())
          true
        }

        is Operation.Write -> {
          existingOperation.result.complete(Unit)
          true
        }
        is Operation.Update -> {
          existingOperation.readResult.complete(secret.toLookupResult())
          existingOperation.writeResult.complete(secret.toLookupResult())
          true
        }
      }
    }
    if (operation == null) return
    keychainLock.withLock {
      // A later write replaced this one while it waited for keychainLock, so its value is stale.
      if (operation.isCompleted) return
      // Failures are only logged, so the write still counts as done and the caller returns
      // normally.
      setPasswordOrLog(keyring, operationKey, secret)

      operationsLock.withLock {
        if (!operation.isCompleted) {
          operation.result.complete(Unit)
          // Remove only if the map still holds this operation; a newer one for the same key must
          // stay registered.
          if (operations[operationKey] == operation) {
            operations.remove(operationKey)
          }
        }
      }
    }
  }

  override fun fetchFromKeychainBlocking(key: String, service: String): String? {
    return runBlocking {
      fetchFromKeychain(key, service).let {
        // NotFound comes back as an empty string and Unavailable as null.
        return@runBlocking it.toNullableString()
      }
    }
  }

  override suspend fun fetchFromKeychain(key: String, service: String): LookupResult<String> {
    val operationKey = operationKey(service, key)
    // replaceIf is always false: a Read is registered only when nothing is pending; otherwise the
    // caller joins the pending operation.
    val (previousOperation, operation) = getCreateOrReplaceOperation(operationKey, { Operation.Read() }) { false }
    // A pending write answers at once with the value it is writing, e.g. Write("") gives NotFound,
    // with no backend access; a pending update shares the value it read before transform.
    val result = when (previousOperation) {
      is Operation.Read -> previousOperation.result
      is Operation.Write -> return previousOperation.value.toLookupResult()
      is Operation.Update -> previousOperation.readResult
      null -> operation!!.result
    }
    if (operation != null) {
      coroutineScope.launch {
        keychainLock.withLock {
          // A write registered while this job waited has already answered the read with its value,
          // so the backend is not queried.
          if (operation.isCompleted) return@launch
          Logger.debug {
            "About to fetch from keychain '${keyring.name}': available=${keyring.isAvailable}, " +
            "service='$service', actualService='${operationKey.service}', key='$key'"
          }
          getPasswordAsLookupResult(keyring, operationKey).let { value ->
            operationsLock.withLock {
              if (!operation.isCompleted) {
                result.complete(value)
                if (operations[operationKey] == operation) {
                  operations.remove(operationKey)
                }
              }
            }
          }
        }
      }
    }
    // Resolves with whichever comes first, this read or a write to the same key.
    return result.await()
  }

  override suspend fun updateInKeychain(
    key: String,
    service: String,
    transform: suspend (String) -> LookupResult<String>
  ): LookupResult<String> {
    val operationKey = operationKey(service, key)
    // Only a pending Read is replaced; its result is reused below instead of a second backend
    // read.
    val (previousOperation, operation) = getCreateOrReplaceOperation(operationKey, { Operation.Update() }) {
      it is Operation.Read
    }
    // A pending write wins without calling transform; a pending update is joined, so concurrent
    // updates of one key run transform only once.
    when (previousOperation) {
      is Operation.Write -> return previousOperation.value.toLookupResult()
      is Operation.Update -> return previousOperation.writeResult.await()
      else -> {}
    }

    // Non-null because an Update is created whenever the previous operation was null or a Read.
    operation!!

    // Reuse a pending read if there is one, otherwise read the current value ourselves
    val readResult = previousOperation?.let { it as Operation.Read }?.result
                     ?: coroutineScope.launch {
                       keychainLock.withLock {
                         // Update.isCompleted needs both deferreds done, which at this point only
                         // a replacing write has caused.
                         if (operation.isCompleted) return@launch
                         getPasswordAsLookupResult(keyring, operationKey).let { value ->
                           operationsLock.withLock {
                             if (!operation.readResult.isCompleted) {
                               operation.readResult.complete(value)
                             }
                           }
                         }
                       }
                     }.let {
                       operation.readResult
                     }
    val knownValue = readResult.await()
    // Copies a reused Read's value into readResult so fetchers joining this Update get it;
    // complete does nothing if a value is already set.
    operationsLock.withLock { operation.readResult.complete(knownValue) }
    // A write arriving during the read completed both deferreds; its value is returned and
    // transform is skipped.
    if (operation.isCompleted) {
      return operation.writeResult.await()
    }

    // transform only sees found values; an exception from it becomes Unavailable and leaves the
    // stored value unchanged.
    val newValue = when (knownValue) {
      is LookupResult.Found -> try {
        transform(knownValue.value)
      } catch (e: Exception) {
        Logger.error(e, "Failed to update key $key in keychain ${this.getBackend()} for service $service")
        LookupResult.Unavailable("${e::class.simpleName} ${e.message}")
      }

      else -> {
        // NotFound or Unavailable is passed back as it is and nothing is written.
        operationsLock.withLock {
          if (!operation.isCompleted) {
            operation.writeResult.complete(knownValue)
            if (operations[operationKey] == operation) {
              operations.remove(operationKey)
            }
          }
        }
        return knownValue
      }
    }

    // e.g. knownValue Found("a") with transform throwing gives Unavailable, so Found("a") is
    // returned and the backend is not touched.
    if (newValue is LookupResult.Unavailable || newValue == knownValue) {
      operationsLock.withLock {
        if (!operation.isCompleted) {
          operation.writeResult.complete(knownValue)
          if (operations[operationKey] == operation) {
            operations.remove(operationKey)
          }
        }
      }
      return knownValue
    } else {
      if (!operation.isCompleted) {
        coroutineScope.launch {
          keychainLock.withLock {
            if (operation.isCompleted) return@launch
            // newValue is Found or NotFound here; NotFound is written as an empty string, which
            // later reads report as NotFound again.
            setPasswordOrLog(keyring, operationKey, newValue.toNullableString()!!)
            operationsLock.withLock {
              if (!operation.isCompleted) {
                // Completes with newValue even when setPasswordOrLog only logged a failure.
                operation.writeResult.complete(newValue)
                if (operations[operationKey] == operation) {
                  operations.remove(operationKey)
                }
              }
            }
          }
        }
      }
    }
    // If a write completed this update first, the launched job skips the backend and the caller
    // gets that write's value.
    return operation.writeResult.await()
  }

  // Returns the operation that was registered before and the newly registered one, if any
  private suspend fun <O : Operation> getCreateOrReplaceOperation(
    key: OperationKey,
    create: () -> O,
    replaceIf: (Operation) -> Boolean
  ): Pair<Operation?, O?> = operationsLock.withLock {
    val previousOperation = operations[key]
    // replaceIf runs under operationsLock, so completing the old operation is atomic with the map
    // change; the old entry is overwritten, so its owner's later identity check fails and leaves
    // the new one.
    val operation = if (previousOperation == null || replaceIf(previousOperation)) {
      create().also { operations[key] = it }
    } else {
      null
    }
    previousOperation to operation
  }

  private fun operationKey(service: String, key: String): OperationKey =
    OperationKey(getActualService(service), key)

  companion object {
    // In snapshot builds a service such as "accounts" becomes "Toolbox Dev: accounts", so those
    // entries are stored under a different service name than in other builds.
    @TestOnly
    internal fun getActualService(service: String): String =
      if (Build.isSNAPSHOT) "Toolbox Dev: $service" else service

    private data class OperationKey(val service: String, val key: String)

    private sealed interface Operation {
      val isCompleted: Boolean

      class Read(
        val result: CompletableDeferred<LookupResult<String>> = CompletableDeferred()
      ) : Operation {
        override val isCompleted: Boolean
          get() = result.isCompleted
      }

      class Write(
        val value: String,
        val result: CompletableDeferred<Unit> = CompletableDeferred()
      ) : Operation {
        override val isCompleted: Boolean
          get() = result.isCompleted
      }

      class Update(
        val readResult: CompletableDeferred<LookupResult<String>> = CompletableDeferred(),
        val writeResult: CompletableDeferred<LookupResult<String>> = CompletableDeferred()
      ) : Operation {
        /**
         * An update is done only when both its read and its final value are known; a replacing
         * write completes both together.
         */
        override val isCompleted: Boolean
          get() = writeResult.isCompleted && readResult.isCompleted
      }
    }

    private fun getPasswordAsLookupResult(
      keyring: KeychainBackend,
      opKey: OperationKey,
    ): LookupResult<String> {
      return try {
        Logger.debug {
          "About to fetch from keychain '${keyring.name}': available=${keyring.isAvailable}, " +
          "service='${opKey.service}', key='${opKey.key}'"
        }

        val password = keyring.getPassword(opKey.service, opKey.key)

        // A null and an empty password are both reported as NotFound.
        if (password.isNullOrEmpty()) {
          LookupResult.NotFound("not found")
        } else {
          password.toLookupResult()
        }
      } catch (e: Exception) {
        // Read failures are logged at info level and become Unavailable, which the blocking API
        // returns as null.
        Logger.info(e, "Couldn't read key ${opKey.key} in keychain ${keyring.name} for service ${opKey.service}")
        LookupResult.Unavailable("unavailable")
      }
    }

    private fun setPasswordOrLog(
      keyring: KeychainBackend,
      opKey: OperationKey,
      secret: String
    ) {
      try {
        Logger.debug {
          "About to write into keychain '${keyring.name}': available=${keyring.isAvailable}, " +
          "service='${opKey.service}', key='${opKey.key}'"
        }
        keyring.setPassword(opKey.service, opKey.key, secret)
      } catch (e: Exception) {
        // The error is swallowed after logging, so callers cannot tell a failed write from a
        // successful one.
        Logger.error(e, "Failed to write key ${opKey.key} to keychain ${keyring.name} for service ${opKey.service}")
      }
    }
  }

}

/**
 * Inverse of toLookupResult: Found("x") gives "x", NotFound gives "", Unavailable gives null.
 */
private fun LookupResult<String>.toNullableString(): String? = when (this) {
  is LookupResult.Found -> value
  is LookupResult.NotFound -> ""
  is LookupResult.Unavailable -> null
}

/**
 * Applied to values held by pending writes, so an empty string being written makes concurrent
 * readers see NotFound.
 */
private fun String?.toLookupResult(): LookupResult<String> {
  return when (this) {
    null -> LookupResult.Unavailable("unavailable")
    "" -> LookupResult.NotFound("not found")
    else -> LookupResult.Found(this)
  }
}
