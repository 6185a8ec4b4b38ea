/*
 * Starts a local Netty HTTP server bound to the loopback address on a system-chosen port. Each
 * accepted connection gets an HTTP codec followed by a delegator built from the given handlers.
 * start creates one two-thread event loop group that both accepts connections and does their I/O,
 * binds synchronously, then reads the actual address and port back from the bound channel. The
 * resulting instance holds the group and the channel, and keeps a text summary of each registered
 * path and its handler class.
 */
package com.jetbrains.toolbox.network.httpServer

import com.jetbrains.toolbox.network.util.addHttpServerCodec
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.EventLoopGroup
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.util.concurrent.FastThreadLocalThread
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.spi.SelectorProvider
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Simple server, which delegates [HttpRequest] handling to [HttpRequestHandler].
 * The class is stateless in term of Http requests, but it's stateful in term of server state.
 *
 * @property address The address on which the server is running.
 * @property port The port on which the server is running.
 */
@VisibleForTesting
class BuiltInServerImpl private constructor(
    override val address: InetAddress,
    override val port: Int,
    private val eventLoopGroup: EventLoopGroup,
    private val childEventLoopGroup: EventLoopGroup,
    private val channel: Channel,
    // In fixed order for better logging
    private val handlerNamesMap: Map<String, String>,
) : BuiltInServer {
    private val _isWorking = AtomicBoolean(true)

    /**
     * Computed once during construction from the constructor properties: a header line with host
     * address and port, then one "path: ClassName" line per handler.
     */
    val info: String = getInfoString()

    private fun getInfoString(): String {
        val handlersInfo = handlerNamesMap.map { (path, handlerName) ->
            "$path: $handlerName"
        }.joinToString("\n")

        return "Address: ${address.hostAddress} Port: $port\nRegistered handlers:\n$handlersInfo"
    }


    companion object {
        /**
         * Numbers threads from 1 because incrementAndGet runs before the name is built; the atomic
         * counter keeps names distinct if threads are created concurrently.
         */
        private class BuiltInServerThreadFactory : ThreadFactory {
            private val counter = AtomicInteger()

            override fun newThread(r: Runnable): Thread {
                return FastThreadLocalThread(r, "Netty Builtin Server ${counter.incrementAndGet()}")
            }
        }

        private fun createServerBootstrap(
            parentEventLoopGroup: EventLoopGroup,
            childEventLoopGroup: EventLoopGroup,
        ): ServerBootstrap {
            return ServerBootstrap()
                .group(parentEventLoopGroup, childEventLoopGroup)
                .channel(NioServerSocketChannel::class.java)
                .apply {
                    // These work on accepted sockets
                    childOption(ChannelOption.TCP_NODELAY, true)
                    childOption(ChannelOption.SO_KEEPALIVE, true)
                }
        }

        private fun bind(bootstrap: ServerBootstrap): Channel {
            // Listening only on loopback keeps the server unreachable from other machines, and
            // port 0 asks the operating system for any free port.
            val address = Inet4Address.getLoopbackAddress()
            // sync blocks until the bind finishes and rethrows the cause if it failed, so start
            // either returns a bound server or throws.
            val future = bootstrap.bind(address, 0).sync()
            return future.channel()
        }

        @VisibleForTesting
        fun start(
            handlers: List<HttpRequestHandler>,
        ): BuiltInServerImpl {
            val selectorProvider = SelectorProvider.provider()
            val threadFactory = BuiltInServerThreadFactory()

            // The same event loop group serves as parent and child
            val eventLoopGroup = MultiThreadIoEventLoopGroup(2, threadFactory, NioIoHandler.newFactory(selectorProvider))
            val childEventLoopGroup = eventLoopGroup

            val bootstrap = createServerBootstrap(eventLoopGroup, childEventLoopGroup)

            bootstrap.childHandler(
                object : ChannelInitializer<Channel>() {
                    // Runs once per accepted connection, so every connection gets its own
                    // delegator, appended after whatever addHttpServerCodec installs so it sees
                    // decoded requests.
                    override fun initChannel(ch: Channel) {
                        val pipeline = ch.pipeline()
                        addHttpServerCodec(pipeline)
                        ch.pipeline().addLast(HttpRequestDelegator(handlers))
                    }
                }
            )


            val channel = bind(bootstrap)
            // The real port must be read here because the bind requested port 0.
            val localAddress = channel.localAddress() as InetSocketAddress
            val address = localAddress.address
            val port = localAddress.port
            // associate preserves handler list order; if two handlers share a path, only the last
            // one's class is kept.
            val handlerNamesMap = handlers.associate { it.path to it::class.java.simpleName }
            val builtinServer = BuiltInServerImpl(address, port, eventLoopGroup, childEventLoopGroup, channel, handlerNamesMap)
            Logger.info("Built-in server started. ${builtinServer.info}")

            return builtinServer
        }
    }
}
