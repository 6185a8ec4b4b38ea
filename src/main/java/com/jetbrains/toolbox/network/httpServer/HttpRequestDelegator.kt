/*
 * Routes each fully decoded HTTP request to the handler whose path exactly equals the path of the
 * request URI, with the query string ignored. A request with no matching handler gets a 404
 * response and is released here. When a handler matches, writing the response and releasing the
 * message are left to that handler. Exceptions raised while processing are logged, and the channel
 * is closed.
 */
package com.jetbrains.toolbox.network.httpServer

import com.jetbrains.toolbox.network.util.createStatusResponse
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.QueryStringDecoder
import org.tinylog.kotlin.Logger
import java.net.URI

/**
 * Handler for incoming requests to [BuiltInServer].
 *
 * @param handlers A list of [HttpRequestHandler] to process incoming requests.
 */
class HttpRequestDelegator(
    handlers: List<HttpRequestHandler>,
) : ChannelInboundHandlerAdapter() {
    /**
     * Lookup is an exact string match on path; for duplicate paths associateBy keeps the last
     * handler.
     */
    private val handlers = handlers.associateBy { it.path }

    override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
        Logger.debug("New request to BuiltInServer")

        if (msg is FullHttpRequest) {
            Logger.debug("Method: ${msg.method().name()} URI: ${msg.uri()}")
            // For example, "/status?x=1" yields "/status"; a malformed URI throws here, which
            // leads to exceptionCaught closing the channel.
            val msgPath = URI(msg.uri()).path
            val handler = handlers[msgPath]

            if (handler != null) {
                Logger.debug("Selected handler: ${handler::class.java.simpleName}")

                // The handler receives the full URI for query decoding and the request itself.
                handler.process(QueryStringDecoder(msg.uri()), msg, ctx)
            } else {
                Logger.debug("Handler not found for path: $msgPath. Available paths: ${handlers.keys.joinToString(", ")}")
                val status = HttpResponseStatus.NOT_FOUND
                val response = createStatusResponse(status, msg)
                ctx.writeAndFlush(response)
                // Released after the 404 is queued because no handler will take ownership of this
                // request.
                msg.release()
            }
        }
    }

    /**
     * [replaceDefaultHandler] replaces the [HttpRequestDelegator] in the pipeline of the given context
     * with the given channel handler.
     */
    companion object {
        private val DEFAULT_HANDLER: Class<HttpRequestDelegator> =
            HttpRequestDelegator::class.java

        /**
         * Replaces the first HttpRequestDelegator found in the pipeline by class, and names the
         * new handler "replacedDefaultHandler".
         */
        fun replaceDefaultHandler(context: ChannelHandlerContext, channelHandler: ChannelHandler) {
            context.pipeline().replace(DEFAULT_HANDLER, "replacedDefaultHandler", channelHandler)
        }
    }

    /**
     * Failures are logged and the channel is closed.
     */
    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        Logger.warn(cause, "Caught exception during Http request processing")
        ctx.close()
    }
}
