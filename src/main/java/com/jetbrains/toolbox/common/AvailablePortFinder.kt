package com.jetbrains.toolbox.common

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap

/**
 * Finds free TCP ports. A port handed out stays reserved in this process until [Reservation.release],
 * so two callers never get the same one, while the port itself stays free for the process that
 * binds it.
 */
object AvailablePortFinder {
    private val reserved = ConcurrentHashMap.newKeySet<Int>()

    class Reservation internal constructor(val port: Int) {
        fun release() {
            reserved.remove(port)
        }
    }

    /**
     * The first port in [from]..[to] that is not reserved and can be bound on [address].
     */
    fun getNextAvailable(address: InetAddress, from: Int, to: Int): Reservation {
        for (port in from..to) {
            if (!reserved.add(port)) continue
            try {
                ServerSocket(port, 1, address).close()
                return Reservation(port)
            } catch (e: IOException) {
                reserved.remove(port)
            }
        }
        throw IOException("No free port in $from..$to on $address")
    }
}
