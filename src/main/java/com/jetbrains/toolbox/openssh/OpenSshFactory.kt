/*
 * Single-method factory that builds an OpenSsh for one connection, given listener lists for the
 * ssh and ssh-add lifecycles and for askpass requests.
 */
package com.jetbrains.toolbox.openssh

fun interface OpenSshFactory {
	fun create(
		id: String,
		connectionInfo: ConnectionInfo,
		beforeSshListeners: List<BeforeSshListener>,
		afterSshListeners: List<AfterSshListener>,
        beforeSshAddListeners: List<BeforeSshAddListener>,
		afterSshAddListeners: List<AfterSshAddListener>,
		onAskpassRequestSshAddListeners: List<OnAskpassRequestSshAddListener>
	): OpenSsh
}
