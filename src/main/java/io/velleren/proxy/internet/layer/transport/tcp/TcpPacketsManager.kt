/*
 * Routes raw IP packets carrying TCP to per-connection handlers keyed by source and destination
 * address and port. Each packet is parsed by the IP wrapper for its version and by one reused
 * TcpWrapper. It is then handed to an existing or newly created TcpConnectionImitation. The
 * connection leaves the map when it reports closure or when processing it throws.
 */
package io.velleren.proxy.internet.layer.transport.tcp

import io.velleren.proxy.Protectable
import io.velleren.proxy.internet.layer.internet.ip.IpVersionIdentifier
import io.velleren.proxy.internet.layer.internet.ip.IpWrapper
import java.net.InetAddress
import java.net.Socket

internal class TcpPacketsManager(
    private val ipWrappersByVersion: Map<Int, IpWrapper>,
    private val onSend: (ByteArray) -> Unit,
    override val requestProtection: (Socket) -> Boolean
) : Protectable {
    private val connections = mutableMapOf<ConnectionKey, TcpConnectionImitation>()

    private val tcpWrapper = TcpWrapper()

    fun process(ipPacket: ByteArray) {
        val version = IpVersionIdentifier.getVersion(ipPacket)
        // A packet whose version has no registered wrapper is dropped without notice.
        val ipWrapper = ipWrappersByVersion[version]?.apply { wrap(ipPacket) } ?: return
        val tcpWrapper = tcpWrapper.apply { wrap(ipPacket, ipWrapper.headerSize) }
        val key = ConnectionKey(
            srcAddress = ipWrapper.src,
            srcPort = tcpWrapper.srcPort,
            dstAddress = ipWrapper.dst,
            dstPort = tcpWrapper.dstPort
        )

        try {
            getOrCreateConnection(key).process(ipPacket)
        } catch (e: Exception) {
            connections.remove(key)
        }
    }

    private fun getOrCreateConnection(key: ConnectionKey): TcpConnectionImitation {
        return connections[key] ?: TcpConnectionImitation(
            onClosed = { connections.remove(key) },
            requestProtection = requestProtection
        ).apply {
            onResponsePacket = onSend
            connections[key] = this
        }
    }

    private data class ConnectionKey(
        val srcAddress: InetAddress,
        val srcPort: Int,
        val dstAddress: InetAddress,
        val dstPort: Int
    )

}
