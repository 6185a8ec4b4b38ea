/*
 * Wraps the generated RemoteFeedItem serializer in SafeSerializerWrapper as one shared object.
 */
package com.jetbrains.toolbox.feed

object SafeRemoteFeedItemSerializer : SafeSerializerWrapper<RemoteFeedItem>(RemoteFeedItem.serializer())
