/*
 * Contract for a byte tunnel: establish connects through a proxy to a target, then send and
 * onReceived carry bytes until finish.
 */
package io.velleren.proxy.proxy

import java.io.IOException
import java.net.InetAddress

interface PayloadProxy {

    var onReceived: (ByteArray) -> Unit

    @Throws(IOException::class)
    fun establish(tunnelAddress: InetAddress, tunnelPort: Int, targetAddress: InetAddress, targetPort: Int)

    fun send(payload: ByteArray)
    fun finish()
}
