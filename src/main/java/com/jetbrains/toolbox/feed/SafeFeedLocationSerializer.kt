/*
 * Wraps the generated FeedLocation serializer in SafeSerializerWrapper as one shared object.
 */
package com.jetbrains.toolbox.feed

object SafeFeedLocationSerializer : SafeSerializerWrapper<FeedLocation>(FeedLocation.serializer())
