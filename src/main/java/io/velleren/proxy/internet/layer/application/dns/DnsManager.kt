/*
 * Treats each packet as UDP and hands it to one UdpConnection per source and destination address
 * and port, built on first use with replies going to onSend. The connections map is changed both
 * by process and by each connection's onClosed callback.
 */
package io.velleren.proxy.internet.layer.application.dns

import io.velleren.proxy.internet.layer.internet.ip.IpVersionIdentifier
import io.velleren.proxy.internet.layer.internet.ip.IpWrapper
import io.velleren.proxy.internet.layer.transport.udp.UdpConnection
import io.velleren.proxy.internet.layer.transport.udp.UdpWrapper
import java.net.DatagramSocket
import java.net.InetAddress

class DnsManager(
    private val ipWrappersByVersion: Map<Int, IpWrapper>,
    private val onSend: (ByteArray) -> Unit,
    private val requestProtection: (DatagramSocket) -> Boolean
) {
    private data class ConnectionKey(
        val srcAddress: InetAddress,
        val srcPort: Int,
        val dstAddress: InetAddress,
        val dstPort: Int
    )

    private val udpWrapper = UdpWrapper()
    private val connections = mutableMapOf<ConnectionKey, UdpConnection>()

    fun process(ipPacket: ByteArray, offset: Int = 0) {
        ipWrappersByVersion[IpVersionIdentifier.getVersion(ipPacket, offset)]?.also { wrapper ->
            wrapper.wrap(ipPacket, offset)

            // The UDP header starts where the IP header ends.
            udpWrapper.wrap(ipPacket, offset + wrapper.headerSize)

            val connectionKey =
                ConnectionKey(wrapper.src, udpWrapper.srcPort, wrapper.dst, udpWrapper.dstPort)

            // Any exception drops the connection, so the next packet with this key builds a new
            // one; this packet is not retried.
            try {
                getOrCreateConnection(connectionKey).process(ipPacket, offset)
            } catch (e: Exception) {
                connections.remove(connectionKey)
            }
        }
    }

    private fun getOrCreateConnection(key: ConnectionKey): UdpConnection {
        // onClosed removes the entry, so a closed connection is rebuilt for the next matching
        // packet.
        return connections[key] ?: UdpConnection(
            onClosed = { connections.remove(key) },
            requestProtection
        ).apply {
            onResponsePacket = onSend
            connections[key] = this
        }
    }
}
