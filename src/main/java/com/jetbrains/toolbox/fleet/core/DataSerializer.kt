/*
 * Serializes T through a serializer for a data type D: subclasses convert between T and D, and
 * encoding and decoding delegate to D's serializer.
 */
package com.jetbrains.toolbox.fleet.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

abstract class DataSerializer<T, D>(private val dataSerializer: KSerializer<D>) : KSerializer<T> {
    abstract fun fromData(data: D): T
    abstract fun toData(data: T): D

    /**
     * Reusing D's descriptor gives T exactly the serial form of D.
     */
    override val descriptor: SerialDescriptor
        get() = dataSerializer.descriptor

    override fun deserialize(decoder: Decoder): T {
        return fromData(dataSerializer.deserialize(decoder))
    }

    override fun serialize(encoder: Encoder, value: T) {
        dataSerializer.serialize(encoder, toData(value))
    }
}
