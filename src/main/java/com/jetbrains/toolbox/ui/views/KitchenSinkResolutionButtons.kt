/*
 * Holds two demo pieces. A button pair switches a shared Duration state between one second and one
 * millisecond. A component shows help text with a link to the macOS privacy settings and a button
 * that sends one mDNS multicast packet from a background coroutine. It then reports the result or
 * the error in a text line below.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * The caller owns the MutableState, so a write here notifies every composable that reads it.
 */
class KitchenSinkResolutionButtons(
    private val resolution: MutableState<Duration>
) {
    @Composable
    operator fun invoke(scope: RowScope) {

        // primary highlights the button that matches the current value; any other duration leaves
        // both unhighlighted.
        Button(
            "seconds",
            primary = resolution.value == 1.seconds,
            onClick = {
                resolution.value = 1.seconds
            }
          )

        Button(
            "milliseconds",
            primary = resolution.value == 1.milliseconds,
            onClick = {
                resolution.value = 1.milliseconds
            }
          )
    }
}


internal val localNetworkAccessComponent: @Composable RowScope.() -> Unit =
	{
		val scope = rememberCoroutineScope()
		var status by remember { mutableStateOf("") }
		val uriHandler = LocalUriHandler.current
		VerticalZebra(1.unit)
		{
			TaggedText(
			text = "Show Local Network Access popup on MacOS. After that the request is either permitted or rejected based on the user settings: [link]System\u00a0Preferences\u00a0/\u00a0Privacy[/link]\u00a0/\u00a0Local\u00a0Network. Shown only once, no known way to reset.",
			onLinkClick = { uriHandler.openUri(uri = "x-apple.systempreferences:com.apple.preference.security?Privacy") })
			Button(
			"Test Local Network Access",
			onClick = { scope.launch(context = Dispatchers.IO) {
			try {
			// use closes the socket after the send, and also when an exception is thrown.
			DatagramSocket().use { socket ->
			// mDNS query: one question for "example.local", type A, class IN
			val mDNSMessage = byteArrayOf(0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0x7, 0x65, 0x78, 0x61, 0x6d, 0x70, 0x6c, 0x65, 0x5, 0x6c, 0x6f, 0x63, 0x61, 0x6c, 0, 0, 0x1, 0, 0x1)
			val multicastAddress = InetAddress.getByName("224.0.0.251")
			val port = 5353
			val packet = DatagramPacket(mDNSMessage, mDNSMessage.size, multicastAddress, port)
			socket.send(packet)
			status = "mDNS multicast query sent!"
			}
			}
			catch (e: Exception) {
			// An exception can have a null message, so toString gives a fallback for the status
			// line.
			status = e.message ?: e.toString()
			}
			} })
			// An empty status means no attempt has finished yet, so no text is shown.
			if (status.length > 0) Text(status)
		}
	}
