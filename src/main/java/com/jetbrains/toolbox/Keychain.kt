package com.jetbrains.toolbox

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.runBlocking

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
