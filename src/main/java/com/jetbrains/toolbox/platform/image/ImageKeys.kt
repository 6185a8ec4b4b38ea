/*
 * Builds image keys whose qualifier is a class's canonical Java name. It reads their parts back by
 * casting to ImageKeyData, so keys of any other implementation would fail the cast.
 */
package com.jetbrains.toolbox.platform.image

import kotlin.reflect.KClass

val ImageKey.shortName: String
    get() = (this as ImageKeyData).shortName

fun imageKey(container: KClass<*>, shortName: String): ImageKey = ImageKeyData(container.java.canonicalName, shortName)

inline fun <reified T : Any> imageKey(shortName: String): ImageKey = imageKey(T::class, shortName)

infix fun ImageKey.isQualifiedBy(container: KClass<*>) = (this as ImageKeyData).qualifier == container.java.canonicalName
