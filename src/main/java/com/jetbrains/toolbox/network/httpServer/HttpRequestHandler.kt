package com.jetbrains.toolbox.network.httpServer

import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.QueryStringDecoder

/**
 * Represents handler of [FullHttpRequest] coming to [BuiltInServer].
 */
interface HttpRequestHandler {
    /**
     * The request path. If it equals the path of a request,
     * then this handler processes the request
     */
    val path: String

    /**
     * Processes the HTTP request coming to the [BuiltInServer].
     *
     * @param queryStringDecoder The query string decoder used to parse the request parameters.
     * @param request The full HTTP request to be processed.
     * @param ctx The context of the channel handler.
     */
    fun process(
        queryStringDecoder: QueryStringDecoder,
        request: FullHttpRequest,
        ctx: ChannelHandlerContext
    )
}
