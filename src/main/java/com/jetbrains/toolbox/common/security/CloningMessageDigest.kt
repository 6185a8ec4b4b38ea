package com.jetbrains.toolbox.common.security

import java.security.MessageDigest
import kotlin.reflect.KProperty
import org.tinylog.kotlin.Logger

/**
 * Some implementations provide [MessageDigest] instances that support the [Cloneable] interface, allowing us to
 * re-clone a digest instance instead of constantly constructing new ones using the cumbersome Java API, while also
 * avoiding the resets that would be required if re-using the same instance.
 */
class CloningMessageDigest(private val type: String) {
    /**
     * Template only; it is never updated, so every clone starts from an empty state.
     */
    private val instance = MessageDigest.getInstance(type)

    /**
     * Each read of a delegated property yields a separate digest. If cloning fails, a fresh
     * instance is built instead.
     */
    operator fun getValue(nothing: Nothing?, property: KProperty<*>): MessageDigest = try {
        instance.clone() as MessageDigest
    } catch (t: Throwable) {
        Logger.info(t, "Cannot clone hasher for $type")
        MessageDigest.getInstance(type)
    }
}
