package com.jetbrains.toolbox.feed

/**
 * The generated Service serializer, wrapped in SafeSerializerWrapper as one shared object.
 */
object SafeServiceSerializer : SafeSerializerWrapper<Service>(Service.serializer())
