/*
 * Encodes a request with the service's codec, opens a new Netty connection over the Unix domain
 * socket and posts the body to the service's endpoint. It then waits for one aggregated response.
 * A status other than 200 becomes a StationHttpException; otherwise the response body is decoded
 * into the result. Each call owns its channel and closes it when it ends, so calls share nothing
 * but the event loop group.
 */
package com.intellij.station.comms.common.netty.client

import com.intellij.station.comms.common.StationHttpException
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.StationServicesClient
import com.intellij.station.comms.common.netty.util.SingleMessageFutureChannelInboundHandler
import com.intellij.station.comms.common.netty.util.awaitSuspend
import com.intellij.station.comms.common.netty.util.readAllToArray
import com.intellij.station.comms.common.utils.StationConstants
import io.netty.bootstrap.Bootstrap
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelInitializer
import io.netty.channel.EventLoopGroup
import io.netty.channel.socket.nio.NioDomainSocketChannel
import io.netty.handler.codec.http.DefaultFullHttpRequest
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpClientCodec
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import java.net.UnixDomainSocketAddress
import kotlinx.coroutines.future.await

/**
 * Sends each request as one HTTP POST to the service's endpoint over a new connection to [address],
 * and decodes the body of the answer.
 */
abstract class StationServicesClientBase(
  private val address: UnixDomainSocketAddress,
  private val group: EventLoopGroup,
) : StationServicesClient {

  /** Headers added to every request. */
  abstract val extraHeaders: Map<String, String>

  override suspend fun <Req, Res> request(metaInfo: ServiceMetaInfo<Req, Res>, request: Req): Res {
    val codec = metaInfo.codec
    val body = codec.encodeRequest(request)
    // Created before connecting so the channel initializer can put it at the end of the pipeline;
    // its future is awaited below for the answer.
    val responseHandler = SingleMessageFutureChannelInboundHandler(FullHttpResponse::class.java)
    val channel = Bootstrap()
      .group(group)
      .channel(NioDomainSocketChannel::class.java)
      .handler(object : ChannelInitializer<NioDomainSocketChannel>() {
        override fun initChannel(ch: NioDomainSocketChannel) {
          // The aggregator joins the response parts into one FullHttpResponse of at most 10 * 1024
          // * 1024 = 10,485,760 bytes, so the handler after it sees a single message.
          ch.pipeline().addLast(HttpClientCodec(), HttpObjectAggregator(10 * 1024 * 1024), responseHandler)
        }
      })
      .connect(address)
      .awaitSuspend()
    // The finally block closes the channel on every path, including a bad status, a failed write
    // or a decode error.
    try {
      // The handler is closed when this block ends, before the channel is closed in finally.
      responseHandler.use {
        val httpRequest = DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, metaInfo.endpoint, Unpooled.wrappedBuffer(body))
        httpRequest.headers().set(HttpHeaderNames.HOST, "localhost")
        httpRequest.headers().set(HttpHeaderNames.CONTENT_TYPE, codec.contentType)
        // The length is the byte count of the encoded body, not its character count.
        httpRequest.headers().set(HttpHeaderNames.CONTENT_LENGTH, body.size)
        // These are set after the fixed headers, so an extra header with the same name replaces
        // Host, Content-Type or Content-Length.
        extraHeaders.forEach { (name, value) -> httpRequest.headers().set(name, value) }
        // The write is awaited first, so a failed write throws before any wait for an answer.
        channel.writeAndFlush(httpRequest).awaitSuspend()
        val response = responseHandler.future.await()
        if (response.status() != HttpResponseStatus.OK) {
          val failure = response.headers().get(StationConstants.stationFailureHeader)
          // For example, a 500 without the failure header gives "HTTP 500: /ide/exit: Internal
          // Server Error".
          throw StationHttpException(response.status().code(), "${metaInfo.endpoint}: ${failure ?: response.status().reasonPhrase()}")
        }
        // The body is read inside the try, while the channel is still open.
        return codec.decodeResponse(response.content().readAllToArray())
      }
    }
    finally {
      channel.close()
    }
  }
}
