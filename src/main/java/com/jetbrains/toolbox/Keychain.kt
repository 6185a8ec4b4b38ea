package com.jetbrains.toolbox

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import com.jetbrains.toolbox.accounts.LookupResult
import kotlinx.coroutines.runBlocking

/**
 * The system keychain: secrets per service and key. An empty secret stands for a removed entry.
 */
interface Keychain {
    fun getBackend(): String
    fun writeToKeychainBlocking(key: String, secret: String, service: String = "Toolbox")
    suspend fun writeToKeychain(key: String, secret: String, service: String = "Toolbox")
    /** Null when the keychain can't be read, "" when there is no entry. */
    fun fetchFromKeychainBlocking(key: String, service: String = "Toolbox"): String?
    suspend fun fetchFromKeychain(userName: String, serviceId: String = "Toolbox"): LookupResult<String>
    /** Applies [transform] to a found secret and stores its result; anything else is returned as is. */
    suspend fun updateInKeychain(key: String, service: String, transform: suspend (String) -> LookupResult<String>): LookupResult<String>
}

/**
 * A missing keychain entry reads back as an empty string.
 */
fun Keychain.prop(key: String, service: String = "Toolbox") = object : ReadWriteProperty<Any?, String> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): String {
        return fetchFromKeychainBlocking(key, service) ?: ""
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
        // Blocks the calling thread until the write completes.
        runBlocking {
            writeToKeychain(key, value, service)
        }
    }
}
