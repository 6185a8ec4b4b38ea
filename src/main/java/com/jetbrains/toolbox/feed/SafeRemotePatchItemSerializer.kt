/*
 * Wraps the generated RemotePatchItem serializer in SafeSerializerWrapper as one shared object.
 */
package com.jetbrains.toolbox.feed

object SafeRemotePatchItemSerializer : SafeSerializerWrapper<RemotePatchItem>(RemotePatchItem.serializer())
