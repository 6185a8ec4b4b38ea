/*
 * Models the three kinds of ssh invocation as a closed set, so a `when` over them can be
 * exhaustive. Only Execute lets the caller choose whether stderr is redirected.
 */
package com.jetbrains.toolbox.openssh

import java.net.InetAddress

sealed interface OpenSshCommand {
	val redirectStderr: Boolean

	data class Execute(
		val command: List<String>,
		val allocatePty: Boolean,
		val withDynamicProxy: Boolean,
		override val redirectStderr: Boolean
	) : OpenSshCommand

	data class ForwardLocalPort(
		val localAddress: InetAddress,
		val localPort: Int,
		val remoteLocalAddress: InetAddress,
		val remotePort: Int) : OpenSshCommand {
		/**
		 * Port forwarding never redirects stderr.
		 */
		override val redirectStderr: Boolean = false
	}

	data object DumpConfig : OpenSshCommand {
		override val redirectStderr: Boolean = false
	}
}
